package com.miviren.mod.core;

/** Left or right placement. */
public enum Position {
    LEFT,
    RIGHT
}
