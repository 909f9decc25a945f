package com.mm.neopanicguard.neopg.api;

/**
 * Kind of document sent with uploadDocument; its name is the "type" query value.
 */
public enum DocumentUploadType {
    EVIDENCE
}
