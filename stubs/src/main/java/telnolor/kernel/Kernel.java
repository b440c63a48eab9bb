/*
 * Stand-in for the XMPP server's kernel: creates a component and its beans (the classes in the
 * component's package marked @Bean with it as parent, active ones or those the configuration
 * activates), sets @ConfigField fields, fills @Inject fields by type, hands the data source to
 * DataSourceAware beans, then calls beanConfigurationChanged; stop() calls beforeUnregister.
 *
 * Configuration keys are "<bean name>/<field name, its alias or its dashed form>" and
 * "<bean name>/active".
 */
package telnolor.kernel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigurationChangedAware;

public class Kernel {

	private final Map<String, String> config;
	private final List<Object> beans = new ArrayList<>();
	private final Map<String, Object> named = new LinkedHashMap<>();

	public Kernel(Map<String, String> config) {
		this.config = config;
	}

	/**
	 * A bean the host provides, such as the data source or the packet writer.
	 */
	public void registerBean(Object bean) {
		beans.add(bean);
	}

	/**
	 * An unknown name gives null in this stub, unlike the server's kernel, which throws a
	 * KernelException for a bean it does not know.
	 */
	public Object getInstance(String name) {
		return named.get(name);
	}

	public <T> T start(Class<T> component) throws Exception {
		T instance = component.getDeclaredConstructor().newInstance();
		beans.add(instance);
		List<Object> created = new ArrayList<>();
		for (Class<?> type : scan(component)) {
			Bean bean = type.getAnnotation(Bean.class);
			String active = config.get(bean.name() + "/active");
			if (bean.parent() == component && (active == null ? bean.active() : Boolean.parseBoolean(active))) {
				Object b = type.getDeclaredConstructor().newInstance();
				created.add(b);
				named.put(bean.name(), b);
			}
		}
		beans.addAll(created);
		Map<Object, List<String>> changed = new LinkedHashMap<>();
		for (Object b : created) {
			changed.put(b, configure(b, b.getClass().getAnnotation(Bean.class).name()));
		}
		for (Object b : created) {
			inject(b);
		}
		for (Object b : created) {
			if (b instanceof DataSourceAware) {
				((DataSourceAware<DataSource>) b).setDataSource(find(DataSource.class).get(0));
			}
		}
		for (Object b : created) {
			if (b instanceof ConfigurationChangedAware) {
				((ConfigurationChangedAware) b).beanConfigurationChanged(changed.get(b));
			}
		}
		return instance;
	}

	public void stop() {
		beans.stream().filter(b -> b instanceof UnregisterAware).forEach(b -> ((UnregisterAware) b).beforeUnregister());
	}

	private List<String> configure(Object bean, String name) throws Exception {
		List<String> changed = new ArrayList<>();
		for (Field field : fields(bean.getClass())) {
			ConfigField cf = field.getAnnotation(ConfigField.class);
			if (cf == null) {
				continue;
			}
			String value = config.get(name + "/" + field.getName());
			value = value != null ? value : config.get(name + "/" + cf.alias());
			value = value != null ? value : config.get(name + "/" + field.getName().replaceAll("([A-Z])", "-$1").toLowerCase());
			if (value != null) {
				field.setAccessible(true);
				Class<?> t = field.getType();
				field.set(bean, t == int.class ? Integer.valueOf(value) : t == long.class ? Long.valueOf(value)
						: t == boolean.class ? Boolean.valueOf(value) : value);
				changed.add(field.getName());
			}
		}
		return changed;
	}

	private void inject(Object bean) throws Exception {
		for (Field field : fields(bean.getClass())) {
			Inject inject = field.getAnnotation(Inject.class);
			if (inject == null) {
				continue;
			}
			field.setAccessible(true);
			Object value;
			if (field.getType() == List.class) {
				Type arg = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				value = find((Class<?>) (arg instanceof ParameterizedType ? ((ParameterizedType) arg).getRawType() : arg));
			} else {
				List<?> found = find(field.getType());
				value = found.isEmpty() ? null : found.get(0);
			}
			if (value == null && !inject.nullAllowed()) {
				throw new IllegalStateException("No bean for " + bean.getClass().getName() + "." + field.getName());
			}
			field.set(bean, value);
		}
	}

	private <T> List<T> find(Class<T> type) {
		List<T> found = new ArrayList<>();
		beans.stream().filter(type::isInstance).forEach(b -> found.add(type.cast(b)));
		return found;
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			Collections.addAll(fields, c.getDeclaredFields());
		}
		return fields;
	}

	/**
	 * The @Bean classes in the component's package and below, from directories and jars.
	 */
	private static List<Class<?>> scan(Class<?> component) throws Exception {
		String path = component.getPackageName().replace('.', '/');
		List<String> names = new ArrayList<>();
		for (URL url : Collections.list(component.getClassLoader().getResources(path))) {
			if ("jar".equals(url.getProtocol())) {
				try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
					jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(path + "/")).forEach(names::add);
				}
			} else {
				walk(new File(url.toURI()), path, names);
			}
		}
		List<Class<?>> types = new ArrayList<>();
		for (String n : names) {
			if (n.endsWith(".class")) {
				Class<?> type = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, component.getClassLoader());
				if (type.isAnnotationPresent(Bean.class) && !Modifier.isAbstract(type.getModifiers())) {
					types.add(type);
				}
			}
		}
		return types;
	}

	private static void walk(File dir, String path, List<String> names) {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				walk(f, path + "/" + f.getName(), names);
			} else {
				names.add(path + "/" + f.getName());
			}
		}
	}
}
