/*
 * Wraps one private float value that package code reads through getValue.
 */
package com.fenrovia.engine;

class SignalLevel {

    private float value ;

    float getValue() {
        return value;
    }
}
