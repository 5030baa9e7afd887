package com.torvalin.djlilyalanwalker;

/**
 * How podcast episodes are played: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
