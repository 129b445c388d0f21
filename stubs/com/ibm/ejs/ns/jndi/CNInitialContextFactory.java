/*
 * A plain stand-in for the application server's naming service and EJB container, which
 * can't be had here. Its context's lookup of a bean's name a/b/C answers a home implementing
 * a.b.CHome, whose create() makes a new a.b.CBean, calls its ejbCreate() and answers an a.b.C
 * that calls the bean's method of the same name. Arguments and results are copied, as a
 * remote call copies them. It contacts nothing and ignores the provider URL.
 */
package com.ibm.ejs.ns.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.MarshalledObject;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class CNInitialContextFactory implements InitialContextFactory {

public Context getInitialContext(Hashtable environment) {
	return (Context) proxy(Context.class, (p, m, args) -> {
		// Every Context method but lookup of a String, close() included, throws
		// OperationNotSupportedException here, where a real naming context serves them.
		if (!m.getName().equals("lookup") || !(args[0] instanceof String))
			throw new OperationNotSupportedException(m.getName());
		String name = ((String) args[0]).replace('/', '.');
		Class remote = Class.forName(name);
		Class beanClass = Class.forName(name + "Bean");
		return proxy(Class.forName(name + "Home"), (h, create, none) -> {
			if (!create.getName().equals("create"))
				throw new OperationNotSupportedException(create.getName());
			Object bean = beanClass.getDeclaredConstructor().newInstance();
			// Only ejbCreate() is called, whereas an EJB container calls setSessionContext before
			// it.
			beanClass.getMethod("ejbCreate").invoke(bean);
			return proxy(remote, (r, call, values) -> {
				Object[] copies = new Object[values == null ? 0 : values.length];
				for (int i = 0; i < copies.length; i++)
					copies[i] = copy(values[i]);
				try {
					return copy(beanClass.getMethod(call.getName(), call.getParameterTypes()).invoke(bean, copies));
				}
				catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
		});
	});
}
private static Object copy(Object value) throws Exception {
	return new MarshalledObject(value).get();
}
private static Object proxy(Class type, InvocationHandler handler) {
	return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler);
}
}
