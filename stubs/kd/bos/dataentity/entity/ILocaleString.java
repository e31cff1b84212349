// Stand-in for the host platform: a text in the user's language; its toString is the text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
