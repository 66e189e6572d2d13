package de.garrinor.core.importer.script;

import de.garrinor.domain.FileResource;

import groovy.lang.GroovyClassLoader;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Dynamically creates classes from Groovy script files.
 * {@link ApplicationContextAware} is supported, and the {@link ApplicationContext}
 * will be passed to created classes that support {@link ApplicationContextAware}.
 * 
 */
@Deprecated
public class GroovyScriptLoader implements ScriptLoader, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T loadScript(final FileResource fileResource, final Class<T> scriptClass) {
        // A new class loader on every call, so each load parses the script again and no parsed
        // class is shared between calls.
        GroovyClassLoader loader = createClassLoader();
        Class< ? > groovyClass = null;
        // With a file name the parsed class gets that name in errors and stack traces; without it
        // Groovy generates a script name.
        if (fileResource.getFilename() != null) {
            groovyClass = loader.parseClass(fileResource.getContentAsUTF8String(), fileResource.getFilename());
        } else {
            groovyClass = loader.parseClass(fileResource.getContentAsUTF8String());
        }
        try {
            // The script class needs a no-arg constructor. scriptClass is not checked here, so a
            // type mismatch surfaces only where the caller uses the result.
            T instance = (T) groovyClass.newInstance();
            // The context is injected after construction. It is null if setApplicationContext has
            // not run yet.
            if (instance instanceof ApplicationContextAware) {
                ((ApplicationContextAware) instance).setApplicationContext(applicationContext);
            }
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("Geparste Groovy-Klasse kann nicht instanziert werden.", e);
        }
    }

    /**
     * Erzeugt einen Classloader der in der Lage ist, Groovy-Klassen
     * zu parsen.
     * 
     * @return Classloader der Groovy-Klassen parsen kann.
     */
    GroovyClassLoader createClassLoader() {
        // This class's loader is the parent, so scripts can see the application's classes.
        ClassLoader parent = getClass().getClassLoader();
        return new GroovyClassLoader(parent);
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
