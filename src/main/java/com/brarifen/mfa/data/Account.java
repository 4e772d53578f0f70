/*
 * Holds one account's state as mutable public fields with defaults.
 */
package com.brarifen.mfa.data;

import java.util.LinkedHashSet;

public class Account {

    public int interval = 0;
    public boolean isHotp = false;
    public String pin = "";
    public String accountName;
    /**
     * LinkedHashSet keeps responses in insertion order and drops duplicates.
     */
    public LinkedHashSet<String> authResponses = new LinkedHashSet<>();
    public boolean hasPendingRequest = false;
    public boolean hotpCodeGenerationAllowed = true;
}
