// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation (namespaced "namespace:path" id).
package net.minecraft.resources;

public final class ResourceLocation {
    private static final String DEFAULT_NAMESPACE = "minecraft";
    private static final char SEPARATOR = ':';

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Builds an id from its parts; throws {@link IllegalArgumentException} if either part is invalid. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Bad parts throw IllegalArgumentException here, whereas Minecraft throws its own
        // ResourceLocationException, so catch clauses for one do not catch the other.
        if (!isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Invalid namespace in resource location: " + namespace + SEPARATOR + path);
        }
        if (!isValidPath(path)) {
            throw new IllegalArgumentException("Invalid path in resource location: " + namespace + SEPARATOR + path);
        }
        return new ResourceLocation(namespace, path);
    }

    /**
     * Parses {@code namespace:path}, or a bare {@code path} (or {@code :path}) in the default
     * namespace; returns null when the text is null or not a valid id.
     */
    public static ResourceLocation tryParse(String text) {
        if (text == null) {
            return null;
        }
        int separator = text.indexOf(SEPARATOR);
        String namespace = separator < 0 ? DEFAULT_NAMESPACE : text.substring(0, separator);
        String path = separator < 0 ? text : text.substring(separator + 1);
        if (namespace.isEmpty()) {
            namespace = DEFAULT_NAMESPACE;
        }
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            return null;
        }
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    private static boolean isValidNamespace(String namespace) {
        if (namespace == null) {
            return false;
        }
        for (int i = 0; i < namespace.length(); i++) {
            if (!isNamespaceChar(namespace.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidPath(String path) {
        if (path == null) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c != '/' && !isNamespaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNamespaceChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResourceLocation location)) {
            return false;
        }
        return namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + SEPARATOR + path;
    }
}
