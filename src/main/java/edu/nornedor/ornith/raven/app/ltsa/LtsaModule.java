/*
 * Guice module for the LTSA program. It adds two language provider factories to a set binding and
 * provides the application identity and the plugin list.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;

import edu.nornedor.ornith.raven.lang.CoreLanguageProviderFactory;
import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;
import edu.nornedor.ornith.raven.plugin.PluginList;
import edu.nornedor.ornith.raven.plugin.PluginLoader;
import edu.nornedor.ornith.raven.product.ApplicationIdentity;

import java.util.ArrayList;

public class LtsaModule extends AbstractModule {

  @Override
  protected void configure() {

    Multibinder<LanguageProviderFactory> languageBinder =
        Multibinder.newSetBinder(binder(), LanguageProviderFactory.class);
    // Multibinder gathers both bindings into one injectable Set<LanguageProviderFactory>, iterated
    // in the order they are added here.
    languageBinder.addBinding().to(LTSALanguageProviderFactory.class);
    languageBinder.addBinding().to(CoreLanguageProviderFactory.class);

  }

  /**
   * Unscoped, so each injection of ApplicationIdentity gets a new LtsaIdentity.
   */
  @Provides
  static ApplicationIdentity getIdentity(){
    return new LtsaIdentity();
  }

  @Provides
  static PluginList getPluginList(){ return new RavenLTSAPluginList(); }

  static class RavenLTSAPluginList implements PluginList {
    @Override
    public ArrayList<PluginLoader.Plugin> getList(){
      // A new list holding three plugin kinds is built on each call.
      ArrayList<PluginLoader.Plugin> list= new ArrayList<>();
      list.add(PluginLoader.Plugin.PRESET_TYPE);
      list.add(PluginLoader.Plugin.MENU_ITEM);
      list.add(PluginLoader.Plugin.AUDIO_DEVICE);
      return list;
    }
  }
 
}
