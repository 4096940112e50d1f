package com.yandex.tv;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import javax.inject.Inject;
import javax.inject.Named;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ResourceProvider;
import org.robolectric.internal.bytecode.SandboxClassLoader;
import org.robolectric.pluginapi.Sdk;

/**
 * Robolectric plugin (registered in META-INF/services/org.robolectric.internal.AndroidSandbox$SdkSandboxClassLoader):
 * the sandbox prefers a class file that sits in a directory on the test class path (target/classes,
 * i.e. compiled by this project, such as its backports android.app.appsearch.GenericDocument and
 * android.os.OutcomeReceiver) over the copy in android-all. Everything else is unchanged.
 */
public class ProjectFirstSdkSandboxClassLoader extends AndroidSandbox.SdkSandboxClassLoader {
  @Inject
  public ProjectFirstSdkSandboxClassLoader(
      InstrumentationConfiguration config,
      @Named("runtimeSdk") Sdk runtimeSdk,
      ClassInstrumentor classInstrumentor) {
    super(config, runtimeSdk, classInstrumentor);
    try {
      Field f = SandboxClassLoader.class.getDeclaredField("resourceProvider");
      f.setAccessible(true);
      ResourceProvider androidAll = (ResourceProvider) f.get(this);
      ClassLoader appLoader = getParent();
      f.set(this, new ResourceProvider() {
        private boolean projectHasOwn(String name) {
          if (!name.startsWith("android/") || !name.endsWith(".class")) return false;
          URL own = appLoader.getResource(name);
          return own != null && "file".equals(own.getProtocol()); // a class-path directory, not a jar
        }
        @Override public URL getResource(String name) {
          return projectHasOwn(name) ? null : androidAll.getResource(name);
        }
        @Override public InputStream getResourceAsStream(String name) {
          return projectHasOwn(name) ? null : androidAll.getResourceAsStream(name);
        }
        @Override public void close() throws IOException { androidAll.close(); }
      });
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Robolectric internals changed", e);
    }
  }
}
