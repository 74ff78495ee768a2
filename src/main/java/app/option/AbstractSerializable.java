/*
 * Empty abstract base that only marks subclasses as Serializable.
 */
package app.option;

import java.io.Serializable;

public abstract class AbstractSerializable implements Serializable {



}
