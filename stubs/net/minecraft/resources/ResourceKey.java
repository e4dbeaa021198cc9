// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (typed id of an entry in a named registry).
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** Key for {@code location} inside the registry called {@code registryName}. */
    public static <T> ResourceKey<T> create(ResourceLocation registryName, ResourceLocation location) {
        if (registryName == null || location == null) {
            throw new NullPointerException("registryName and location are required");
        }
        // Every call builds a new instance, so equality rests on equals, whereas Minecraft interns
        // keys so that equal keys are one shared object.
        return new ResourceKey<>(registryName, location);
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResourceKey<?> key)) {
            return false;
        }
        return registryName.equals(key.registryName) && location.equals(key.location);
    }

    @Override
    public int hashCode() {
        return 31 * registryName.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey{registry=" + registryName + ", location=" + location + "}";
    }
}
