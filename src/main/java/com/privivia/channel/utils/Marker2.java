package com.privivia.channel.utils;

/**
 * Declares no members.
 */
public interface Marker2 {
}
