/*
 * Holds one path string in a public, mutable field.
 */
package quavero.appsshare;

public class PathHolder {
    public String path;

    public PathHolder(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
