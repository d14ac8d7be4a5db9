// Stand-in for Fabric Loader's launcher, as a java agent (-javaagent: the stubs jar): it boots Mixin, registers the
// mixin configs that each fabric.mod.json on the class path names, transforms classes as they load, and calls each
// mod's `client` entrypoints.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {

    private static final String[] NOT_TRANSFORMED = {"java.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.asm.",
            "com.google.", Launcher.class.getPackageName() + "."};

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(new JsonParser().parse(reader).getAsJsonObject());
            }
        }
        for (JsonObject mod : mods) {
            for (String config : strings(mod, "mixins")) {
                Mixins.addConfiguration(config);
            }
        }
        // Without these two phase moves no mixin applies, and nothing says so.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || redefined != null || internalName == null) {
                    return null;
                }
                String name = internalName.replace('/', '.');
                for (String prefix : NOT_TRANSFORMED) {
                    if (name.startsWith(prefix)) {
                        return null;
                    }
                }
                return MixinService.transformer.transformClassBytes(name, name, bytes);
            }
        });

        // Only client entrypoints run, each built through a public no-argument constructor. Fabric
        // Loader runs each mod's main entrypoints before these and also accepts Class::member
        // references.
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            for (String entrypoint : entrypoints == null ? List.<String>of() : strings(entrypoints, "client")) {
                ((ClientModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    /**
     * Each array entry must be a JSON string. fabric.mod.json also allows objects for mixins and
     * entrypoints, which Fabric Loader reads but getAsString here rejects by throwing.
     */
    private static List<String> strings(JsonObject object, String member) {
        List<String> values = new ArrayList<>();
        if (object.has(member)) {
            for (JsonElement element : object.getAsJsonArray(member)) {
                values.add(element.getAsString());
            }
        }
        return values;
    }

}
