/*
 * Peer-to-peer participation modes, from OFF through download-only and upload-only to FULL.
 */
package com.dorsaren.model;

public enum P2pMode {
    OFF, DOWNLOAD, UPLOAD, FULL
}
