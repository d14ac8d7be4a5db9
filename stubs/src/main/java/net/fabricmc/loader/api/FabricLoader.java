// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the development flag is the system property fabric.development.
package net.fabricmc.loader.api;

public interface FabricLoader {

    static FabricLoader getInstance() {
        return () -> Boolean.getBoolean("fabric.development");
    }

    boolean isDevelopmentEnvironment();

}
