package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflectionBuilder;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.OperationParams;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppDynamics agent's reflection builder (not deployed): a chain of
 * steps, each applied to what the step before it returned, starting from the target.
 * execute takes one array of arguments per step, by position; a missing or null one
 * means no arguments.
 */
public class ReflectionBuilder implements IReflectionBuilder, IReflector {

	private interface Step {
		Object apply(ClassLoader loader, Object current, Object[] args) throws Exception;
	}

	private List<Step> _steps = new ArrayList<>();

	public IReflectionBuilder loadClass(String className) {
		_steps.add((loader, current, args) -> Class.forName(className, true, loader));
		return this;
	}

	public IReflectionBuilder createObject(String className, String... paramTypes) {
		// In this stub, createObject always throws UnsupportedOperationException and adds no step,
		// unlike the agent's builder, which adds a step that constructs an instance of the named
		// class.
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	public IReflectionBuilder invokeStaticMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
		_steps.add((loader, current, args) -> findMethod((Class<?>) current, methodName, searchSuperClass, paramTypes,
				loader).invoke(null, args));
		return this;
	}

	public IReflectionBuilder invokeInstanceMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
		_steps.add((loader, current, args) -> findMethod(current.getClass(), methodName, searchSuperClass, paramTypes,
				loader).invoke(current, args));
		return this;
	}

	public IReflectionBuilder accessFieldValue(String fieldName, boolean searchSuperClass) {
		_steps.add((loader, current, args) -> findField(current.getClass(), fieldName, searchSuperClass).get(current));
		return this;
	}

	public IReflector build() {
		return this;
	}

	@SuppressWarnings("unchecked")
	public <E> E execute(ClassLoader loader, Object target, Object[]... params) throws ReflectorException {
		try {
			Object current = target;
			for (int i = 0; i < _steps.size(); i++) {
				Object[] args = params != null && i < params.length && params[i] != null ? params[i] : new Object[0];
				current = _steps.get(i).apply(loader, current, args);
			}
			return (E) current;
		} catch (Exception e) {
			throw new ReflectorException(e);
		}
	}

	public <E> E execute(ClassLoader loader, Object target, OperationParams params) throws ReflectorException {
		// The OperationParams form of execute always throws UnsupportedOperationException in this
		// stub, unlike the agent's reflector, which runs the chain with those parameters; only the
		// Object[]... form above runs the steps.
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	private static Method findMethod(Class<?> type, String name, boolean searchSuperClass, String[] paramTypes,
			ClassLoader loader) throws Exception {
		Class<?>[] parameterClasses = new Class<?>[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			parameterClasses[i] = Class.forName(paramTypes[i], false, loader);
		}
		for (Class<?> c = type; c != null; c = searchSuperClass ? c.getSuperclass() : null) {
			try {
				Method method = c.getDeclaredMethod(name, parameterClasses);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// look further up when asked
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	private static Field findField(Class<?> type, String name, boolean searchSuperClass) throws Exception {
		for (Class<?> c = type; c != null; c = searchSuperClass ? c.getSuperclass() : null) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look further up when asked
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}
}
