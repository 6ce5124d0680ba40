package com.lorvozo.globallauncher;

/**
 * Only the type of the second argument of Controller$2's constructor, which is ignored.
 */
final class Controller$1 {
}
