package com.calvelia.activities.platform2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextUtilsTest {

    @Test
    void messagesComeFromTheBundleNamedByTheKeyPrefix() {
        assertEquals("Closing in 30 seconds", TextUtils.getMessage("blockedDialog.closing", 30));
        assertEquals("Sign in", TextUtils.getMessage("logon.title"));
    }

    @Test
    void unknownKeyOrBundleGivesTheKeyInsteadOfFailing() {
        assertEquals("no-such-text", TextUtils.getMessage("base.no-such-text"));
        assertEquals("some.text", TextUtils.getMessage("noSuchBundle.some.text"));
    }
}
