package com.calvelia.activities.persistence.io.serialization;

import org.prevayler.foundation.serialization.XStreamSerializer;

/**
 * Reads the journal of the 2.0 database (db-2.0.bin), written as XStream text in the platform's encoding.
 */
public class LegacyXStreamSerializer extends XStreamSerializer {

    public LegacyXStreamSerializer() {
        super(System.getProperty("file.encoding"));
    }
}
