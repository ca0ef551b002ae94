package com.meltara.ssmp.function.p2p.data;

/**
 * A finished P2P run, handed to onP2PSuccess; its speeds came before, with onDownloadSuccess and
 * onUploadSuccess.
 */
public class P2PData {
}
