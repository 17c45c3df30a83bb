package com.calvelia.activities.installer;

import com.calvelia.activities.platform2.TextUtils;

@SuppressWarnings("serial")
public class RequerimentException extends RuntimeException {

    private final boolean ignorable;

    public RequerimentException(String messageKey, boolean ignorable) {
        super(TextUtils.getMessage(messageKey));
        this.ignorable = ignorable;
    }
    
    public RequerimentException(String messageKey, Object value, boolean ignorable) {
        super(TextUtils.getMessage(messageKey, value));
        this.ignorable = ignorable;
    }

    public boolean isIgnorable() {
        return ignorable;
    }
    
}
