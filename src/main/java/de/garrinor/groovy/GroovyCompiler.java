/*
 * Compiles Groovy source held in a FileResource into a class and returns a new instance of it.
 * loadScript creates a fresh GroovyClassLoader on every call, parses the resource's UTF-8 content
 * and instantiates the class through its no-argument constructor. If the instance is
 * ApplicationContextAware, it receives the Spring context that setApplicationContext stored
 * earlier, so that setter must run first or scripts receive null.
 */
package de.garrinor.groovy;

import de.garrinor.domain.FileResource;

import groovy.lang.GroovyClassLoader;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class GroovyCompiler implements ScriptCompiler, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public <T> T loadScript(FileResource fileResource, Class<T> scriptClass) {
	GroovyClassLoader loader = createClassLoader();
	Class<?> groovyClass = null;
	// With a filename, parseClass uses it as the script's source name; otherwise Groovy generates
	// a name itself.
	if (fileResource.getFilename() != null) {
	    groovyClass = loader.parseClass(
		    fileResource.getContentAsUTF8String(), fileResource.getFilename());
	} else {
	    groovyClass = loader.parseClass(fileResource.getContentAsUTF8String());
	}
	try {
	    T instance = (T) groovyClass.newInstance();
	    
	    if (instance instanceof ApplicationContextAware) {
		((ApplicationContextAware) instance)
			.setApplicationContext(this.applicationContext);
	    }
	    
	    return instance;
	    
	} catch (Exception e) {
	    throw new IllegalStateException(
		    "Geparste Groovy-Klasse kann nicht instanziert werden.", e);
	}
    }

    /**
     * Erzeugt den Classloader, der für das Parsing benutzt wird.
     * 
     * @return
     */
    GroovyClassLoader createClassLoader() {
	// The parent is this class's own loader, so compiled scripts can see the application's
	// classes.
	ClassLoader parent = getClass().getClassLoader();
	return new GroovyClassLoader(parent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.springframework.context.ApplicationContextAware#setApplicationContext
     * (org.springframework.context.ApplicationContext)
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
	    throws BeansException {
	this.applicationContext = applicationContext;
    }

}
