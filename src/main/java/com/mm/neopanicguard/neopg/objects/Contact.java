package com.mm.neopanicguard.neopg.objects;

/**
 * A contact picked from the address book: its display name, e-mails and phone numbers.
 */
public class Contact {
    public String name;
    public String[] emails;
    public String[] phones;
}
