/*
 * Names three transfer kinds: PDN download, CDN download and PDN upload.
 */
package com.dorsaren.demo.transfer;

public enum  TransferKind {
    PDN_DOWNLOAD,
    CDN_DOWNLOAD,
    PDN_UPLOAD
}
