/*
 * Bridges Xalan to one extension object. The constructor picks or creates the instance, and the
 * availability checks look for a public method of the name. callFunction picks a method by name
 * and argument count, converts the XPath arguments and invokes it. processElement invokes the
 * element method with a fresh processor context. Reflection failures and exceptions from the
 * extension come out as TransformerException.
 */
package de.garrinor.core.transformer.xslt;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.ExpressionContext;
import org.apache.xalan.extensions.ExtensionHandler;
import org.apache.xalan.extensions.MethodResolver;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xalan.templates.Stylesheet;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.functions.FuncExtFunction;

/**
 * <p>
 * Xalan extension handler for the Spring based {@link XsltExtension} beans; the configured
 * <code>extensionHandlerClass</code> of {@link SpringBasedExtensibleXsltTransformer}. It calls the
 * functions (varargs included) and the elements <code>(XSLProcessorContext, ElemExtensionCall)</code>
 * of one extension.
 * </p>
 */
public class SpringBeanExtensionHandler extends ExtensionHandler {

    private final XsltExtension extension;

    /**
     * Xalan looks this constructor up by the runtime classes of the registered arguments, hence the
     * <code>ArrayList</code>. Takes the extension of the given class from the list, a new instance
     * of it unless it is a singleton, and hands it the transformer info.
     */
    public SpringBeanExtensionHandler(final String namespace, final String scriptLang, final Class<?> extensionClass,
                                      final TransformerInfo transformerInfo, final ArrayList<XsltExtension> extensions)
            throws ReflectiveOperationException {
        super(namespace, scriptLang);
        // The list must hold an object of exactly this class, not a subclass; otherwise get throws
        // NoSuchElementException.
        XsltExtension bean = extensions.stream().filter(e -> e.getClass() == extensionClass).findFirst().get();
        // A non-singleton extension needs an accessible no-argument constructor. A singleton bean
        // is shared, so it holds the transformer info of the latest handler made for it.
        extension = bean.isSingleton() ? bean : (XsltExtension) extensionClass.getDeclaredConstructor().newInstance();
        extension.setTransformerInfo(transformerInfo);
    }

    @Override
    public boolean isFunctionAvailable(final String function) {
        // Matches by name only, over all public methods, including inherited ones such as
        // toString.
        return Arrays.stream(extension.getClass().getMethods()).anyMatch(m -> m.getName().equals(function));
    }

    @Override
    public boolean isElementAvailable(final String element) {
        // Uses the same name check; the element signature is only checked when processElement
        // runs.
        return isFunctionAvailable(element);
    }

    @Override
    public Object callFunction(final String funcName, @SuppressWarnings("rawtypes") final Vector args, final Object methodKey,
                               final ExpressionContext exprContext) throws TransformerException {
        int count = args.size();
        for (Method method : extension.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // fixed is the number of parameters before a varargs parameter, or all of them
            // otherwise.
            int fixed = method.isVarArgs() ? types.length - 1 : types.length;
            // The first method in getMethods order with a matching name and argument count wins; a
            // varargs method takes fixed or more arguments.
            if (method.getName().equals(funcName) && (count == fixed || method.isVarArgs() && count > fixed)) {
                // every argument is converted by Xalan's rules to its parameter's (or the varargs element's) type
                Class<?>[] argTypes = Arrays.copyOf(types, count);
                if (method.isVarArgs()) {
                    Arrays.fill(argTypes, fixed, count, types[fixed].getComponentType());
                }
                // Example: f(String, Object...) called with four arguments has fixed 1, so
                // argTypes becomes String, Object, Object, Object. After conversion, params is the
                // first value plus an Object[3] of the other three. With one argument the array is
                // empty.
                Object[][] converted = new Object[1][];
                MethodResolver.convertParams(args.toArray(), converted, argTypes, exprContext);
                Object[] params = converted[0];
                if (method.isVarArgs()) {
                    // the trailing arguments go into the varargs array
                    params = Arrays.copyOf(converted[0], types.length);
                    Object varArgs = Array.newInstance(types[fixed].getComponentType(), count - fixed);
                    System.arraycopy(converted[0], fixed, varArgs, 0, count - fixed);
                    params[fixed] = varArgs;
                }
                try {
                    return method.invoke(extension, params);
                } catch (ReflectiveOperationException e) {
                    throw toTransformerException(e);
                }
            }
        }
        // Reached when no public method has that name with that argument count.
        throw new TransformerException("No function " + funcName + " with " + count + " arguments in " + extension);
    }

    @Override
    public Object callFunction(final FuncExtFunction extFunction, @SuppressWarnings("rawtypes") final Vector args,
                               final ExpressionContext exprContext) throws TransformerException {
        return callFunction(extFunction.getFunctionName(), args, extFunction.getMethodKey(), exprContext);
    }

    @Override
    public void processElement(final String localPart, final ElemTemplateElement element, final TransformerImpl transformer,
                               final Stylesheet stylesheetTree, final Object methodKey) throws TransformerException {
        try {
            // The method must take exactly (XSLProcessorContext, ElemExtensionCall); its return
            // value is discarded.
            extension.getClass().getMethod(localPart, XSLProcessorContext.class, ElemExtensionCall.class)
                    .invoke(extension, new XSLProcessorContext(transformer, stylesheetTree), element);
        } catch (ReflectiveOperationException e) {
            throw toTransformerException(e);
        }
    }

    private static TransformerException toTransformerException(final ReflectiveOperationException e) {
        // An InvocationTargetException is unwrapped, so the cause is what the extension method
        // threw.
        return new TransformerException(e instanceof InvocationTargetException ? e.getCause() : e);
    }
}
