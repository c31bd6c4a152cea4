package se.rallatec.mt.search.file.impl;

import java.io.File;
import java.nio.file.Path;

/**
 * A real file path together with the root it is reported relative to. A root is made from a real
 * folder and has no root of its own.
 */
public class RelativePath {

    private final RelativePath root;
    private final Path realPath;

    public RelativePath(Path realPath) {
        this(null, realPath);
    }

    private RelativePath(RelativePath root, Path realPath) {
        this.root = root;
        this.realPath = realPath;
    }

    /**
     * Returns the given path as one under this root.
     */
    public RelativePath relativize(Path path) {
        // The path is not checked to lie under this root; a path outside it displays with ".."
        // parts.
        return new RelativePath(this, path);
    }

    public RelativePath getRoot() {
        return root;
    }

    public Path getRealPath() {
        return realPath;
    }

    /**
     * The path relative to its root with "/" separators; a root shows its own path.
     */
    public String getDisplayPath() {
        if (root == null) {
            return realPath.toString();
        }
        // For root /data/files and file /data/files/sub/a.txt this gives "sub/a.txt" on every
        // platform.
        return root.getRealPath().relativize(realPath).toString().replace(File.separatorChar, '/');
    }

    @Override
    public String toString() {
        return getDisplayPath();
    }
}
