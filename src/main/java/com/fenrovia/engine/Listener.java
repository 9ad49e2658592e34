/*
 * Empty interface with no members; SampleBuffer keeps a field of this type.
 */
package com.fenrovia.engine;

public interface Listener {

}
