package com.lorvozo.globallauncher;

/**
 * Only the type of the second argument of HeartbeatTask's constructor, which is ignored.
 */
final class AccessTag {
}
