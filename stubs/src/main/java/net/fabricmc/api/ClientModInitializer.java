// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer: the `client` entrypoint that the launcher stand-in calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {

    void onInitializeClient();

}
