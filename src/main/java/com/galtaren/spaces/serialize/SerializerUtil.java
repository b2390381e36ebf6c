package com.galtaren.spaces.serialize;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Util class for all kind of serialization related utilities
 * 
 * 
 */
public class SerializerUtil {

	private static final String NAMESPACE = "namespace";
	private static final String NAMESPACE_SHORTNAME = "namespaceName";
	private static final String VIRTUAL_SERVER = "virtualServer";

	private static ConcurrentHashMap<Class, ClassInfo> allClassInfo = new ConcurrentHashMap<Class, ClassInfo>();
	private static ConcurrentHashMap<String, ClassInfo> allNameClassInfo = new ConcurrentHashMap<String, ClassInfo>();
	private static ConcurrentHashMap<Class, Serializer> allSerializers = new ConcurrentHashMap<Class, Serializer>();
	private static Log logger = LogFactory.getLog(SerializerUtil.class);
	
	/**
	 * Determine if short names should be used for serialization/de-serialization
	 */
	protected static final boolean useShortNames = true;
	/**
	 * Regular expression matching for a list index in the full name
	 */
	private static final String LIST_SIZE_REGX = "[0-9]+";
	/**
	 * Extended constant for keeping list elements
	 */
	private static final String LIST_INDEX_KEY1 = "$";
	/**
	 * Extended constant for keeping list elements
	 */
	private static final String LIST_INDEX_KEY2 = "#";

	static {

		// Register all the standard serializers for their respective classes,
		// just add them to the map
		getAllSerializers().putIfAbsent(String.class, new StringSerializer());

		NumberSerializer ns = new NumberSerializer();
		getAllSerializers().putIfAbsent(Integer.class, ns);
		getAllSerializers().putIfAbsent(Long.class, new LongSerializer());
		getAllSerializers().putIfAbsent(Double.class, ns);
		getAllSerializers().putIfAbsent(Float.class, ns);
		getAllSerializers().putIfAbsent(int.class, ns);
		getAllSerializers().putIfAbsent(long.class, ns);
		getAllSerializers().putIfAbsent(double.class, ns);
		getAllSerializers().putIfAbsent(float.class, ns);
		getAllSerializers().putIfAbsent(BigInteger.class, ns);
		getAllSerializers().putIfAbsent(BigDecimal.class, ns);

		BooleanSerializer bs = new BooleanSerializer();
		getAllSerializers().putIfAbsent(boolean.class, bs);
		getAllSerializers().putIfAbsent(Boolean.class, bs);

		// Allow binary types also to the store
		ByteBufferSerializer bbs = new ByteBufferSerializer();
		getAllSerializers().putIfAbsent(ByteBuffer.class, bbs);

	}

	/**
	 * Get all the class information for a given class
	 * 
	 * @return Map All the class information for each registered class
	 */
	private static Map<Class, ClassInfo> getAllClassInfo() {
		return allClassInfo;
	}

	/**
	 * Each class when added to the serialization/de-serialization registry
	 * needs to add its class info to the SerializerUtil for use by the
	 * handlers. This is the entry point for getting the class info so that
	 * serialization can be done.
	 * 
	 * It is not always guaanteed that every class added would have the
	 * information present during registry, seeing that the info during
	 * registry is consolidated. For any sub class (or custom class for example
	 * extending an ArrayList) the infomation for this class would not be added,
	 * so whenever were are not able to fetch the class information we would
	 * register the class info in this case.
	 * 
	 * @param cls
	 * @return
	 */
	public static ClassInfo getClassInfo(Class cls) {
		ClassInfo ci = allClassInfo.get(cls);
		if (ci == null) {
			// Locks on the Class object, so concurrent first lookups of the same class build once
			// at most per waiting thread. Different classes build in parallel.
			synchronized (cls) {
				try {
					ci = addSerializationInfo(cls);
					if (ci != null) {
						// putIfAbsent keeps the first stored info, and the result is re-read below
						// so every caller gets that same instance.
						ClassInfo existingClassInfo = allClassInfo.putIfAbsent(ci.getCls(), ci);
						if (existingClassInfo != null) {
							if (logger.isDebugEnabled())
								logger.debug("Attempt made to override a value in SerializerUtil.allClassInfo, existingValue: " + existingClassInfo
										+ " newValue: " + ci);
						}
						// Name lookups use the annotation's name, so two classes with the same
						// name resolve to whichever was stored first.
						existingClassInfo = allNameClassInfo.putIfAbsent(ci.getName(), ci);
						if (existingClassInfo != null) {
							if (logger.isDebugEnabled())
								logger.debug("Attempt made to override a value in SerializerUtil.allNameClassInfo, existingValue: " + existingClassInfo
										+ " newValue: " + ci);
						}
						ci = allClassInfo.get(cls);
					}
				} catch (Exception ex) {
					logger.error("Error occurred while adding the serializationInfo for the class: " + cls.getName(), ex);
				}
			}
		}
		return ci;
	}

	/**
	 * Get the class information from its name
	 * 
	 * @param name
	 * @return
	 */
	public static ClassInfo getClassInfoByName(String name) {
		return allNameClassInfo.get(name);
	}

	/**
	 * Map of full name to class info
	 * 
	 * @return
	 */
	private static ConcurrentHashMap<String, ClassInfo> getAllNameClassInfo() {
		return allNameClassInfo;
	}

	/**
	 * Get all serializers for all types of objects
	 * 
	 * @return
	 */
	public static ConcurrentHashMap<Class, Serializer> getAllSerializers() {
		return allSerializers;
	}

	/**
	 * Based on the annotations on a class, get all the necessary information
	 * for serializing a class to and from the DB
	 * 
	 * @param objClass
	 *            Class to be serialized
	 * @throws Exception
	 */
	private static ClassInfo addSerializationInfo(Class objClass) throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug("Registering class " + objClass.getName() + " for serialization");
		}

		// Only classes carrying ClassSerializer get info; for any other class the caller receives
		// null.
		if (objClass.isAnnotationPresent(ClassSerializer.class))
			return addAllAnnotatedFields(objClass);
		else {
			logger.error("Attempt made to serialize a class with no Serialization information for object type " + objClass.getName());

			return null;
		}

	}

	/**
	 * Add all annotated fields to the group fields for marshalling/unmarashalling
	 * 
	 * 
	 * @param objClass
	 *            Class which needs to be serialized
	 * @throws Exception
	 */
	private static ClassInfo addAllAnnotatedFields(Class objClass) throws Exception {

		// get the ClassSerializer annotation
		ClassSerializer ics = (ClassSerializer) objClass.getAnnotation(ClassSerializer.class);
		ClassInfo ci = new ClassInfo(objClass, ics.name());
		// ObjectSerializer is the annotation's default, meaning no class-level override.
		if (ics.serializeUsing() != ObjectSerializer.class) {
			ci.setSerializer(SerializerUtil.getSerializer(ics.serializeUsing()));
		}

		while (objClass != null && !objClass.equals(Object.class)) {

			/**
			 * check all the bean properties for the class. This takes care of
			 * property in a class along with the corresponding write method and
			 * read method
			 */

			BeanInfo bi = Introspector.getBeanInfo(objClass);
			if (logger.isDebugEnabled())
				logger.debug(" Got BeanInfo for :" + objClass.getName());
			for (PropertyDescriptor current : bi.getPropertyDescriptors()) {

				try {
					if (!"class".equals(current.getName())) {
						// Throws NoSuchFieldException when the property's field is declared in a
						// superclass. That is caught below, and the field is handled when the loop
						// reaches that superclass.
						Field field = objClass.getDeclaredField(current.getName());
						// getter setter name
						FieldInfo fi = new FieldInfo();
						fi.setField(field);
						fi.setFieldName(field.getName());
						fi.setReadMethod(current.getReadMethod());
						fi.setWriteMethod(current.getWriteMethod());
						fi.setCls(field.getType());

						fi.getWriteMethods().add(current.getWriteMethod());
						fi.getReadMethods().add(current.getReadMethod());

						fi.getMethodClasses().add(fi.getCls());

						// If we have got a Field Serializer annotation on the
						// property then use that else ignore
						if (field != null && field.getAnnotation(FieldSerializer.class) != null) {

							FieldSerializer annot = field.getAnnotation(FieldSerializer.class);
							// Now set the fieldInfo property according to what
							// we got in the annotation
							fi.setName(annot.shortName());
							fi.setReadAtRuntime(annot.runtime());
							// Runtime fields get no serializer, so the nested-path expansion below
							// is skipped for them.
							if (!annot.runtime()) {
								fi.setSerializer(SerializerUtil.getSerializer(annot.serializeUsing()));
							}

							fi.setSerializeIfNull(annot.serializeIfNull());

							if (logger.isDebugEnabled()) {
								logger.debug("adding field for class: " + ci.getCls() + " >>:" + fi.getName());
							}
							// Do a setting of implementation Class
							if (annot.implementationClass() != Class.class) {
								fi.setImplementationClass(annot.implementationClass());
								// The implementation class replaces the declared type, and is used
								// both for instantiation and for nested field discovery.
								fi.setCls(annot.implementationClass());
							}
							// Now set for all views
							ci.add(fi);
							for (Class currentView : annot.views()) {
								ci.add(fi, currentView);
							}
							if (fi.getSerializer() != null) {

								Class serializerClass = fi.getSerializer().getClass();

								if (fi.getSerializer() instanceof ObjectSerializer) {
									// Flattens the nested object's fields into this class's info
									// with dotted names, so a single nested value can be addressed
									// for update.
									addFieldInfosForUpdate(ci, fi, fi.getCls(), null);
								} else if (ListSerializer.class.equals(serializerClass)) {

									// get the generic class for every thing else
									ParameterizedType listType = (ParameterizedType) fi.getField().getGenericType();

									Class objectClass = (Class) listType.getActualTypeArguments()[0];
									fi.setGenericCls(objectClass);

									addFieldInfosForListUpdate(ci, fi, objectClass, null);

								}
							}

						}

						if (field != null && field.getAnnotation(CorrelationId.class) != null) {
							ci.setCorrelationFieldInfo(fi);
						}

						if (field != null && field.getAnnotation(ID.class) != null) {
							// IDs must be String; any other type aborts the whole class
							// registration.
							if (!field.getType().equals(String.class))
								throw new RuntimeException("Only String type is supported for ID");
							fi.setSerializer(SerializerUtil.getSerializer(StringSerializer.class));
							ci.setIdInfo(fi);
						}

						if (field.getAnnotation(VersionID.class) != null) {
							ci.setVidInfo(fi);
						}

						if (NAMESPACE_SHORTNAME.equals(field.getName())) {
							ci.setNsInfo(fi);
						}
					}
				} catch (NoSuchFieldException nsfe) {
					if (logger.isDebugEnabled()) {
						logger.debug("Field: " + current.getName() + " not found in class: " + objClass + ", it may be present in its parent");
						logger.debug("no such field", nsfe);
					}
				}
			}
			objClass = objClass.getSuperclass();
		}
		return ci;
	}

	private static void addFieldInfosForListUpdate(ClassInfo parentClassInfo, FieldInfo parentFieldInfo, Class childClass, String parentPrefix)
			throws IntrospectionException, Exception {

		while (childClass != null && !childClass.equals(Object.class)) {

			/**
			 * check all the bean properties for the class. This takes care of
			 * property in a class along with the corresponding write method and
			 * read method
			 */

			BeanInfo bi = Introspector.getBeanInfo(childClass);
			if (logger.isDebugEnabled())
				logger.debug(" Got BeanInfo for :" + childClass.getName());

			// If we are here for a list of simple objects then make an entry
			// for this particular object and bail out
			if (String.class.equals(childClass) || Integer.class.equals(childClass) || Long.class.equals(childClass) || Double.class.equals(childClass)) {

				FieldInfo fi = new FieldInfo();
				fi.setParentFieldInfo(parentFieldInfo);
				fi.setForUpdate(true);

				// Read and write method chains are copied from the parent, so the leaf can be
				// reached from the root object by calling each accessor in turn.
				fi.getReadMethods().addAll(parentFieldInfo.getReadMethods());
				fi.getWriteMethods().addAll(parentFieldInfo.getWriteMethods());
				fi.getMethodClasses().addAll(parentFieldInfo.getMethodClasses());
				fi.setSerializer(getSerializer(childClass));

				if (parentFieldInfo.getName().contains(LIST_INDEX_KEY1)) {
					fi.setName(parentFieldInfo.getName() + "." + LIST_INDEX_KEY2);
				} else {
					fi.setName(parentFieldInfo.getName() + "." + LIST_INDEX_KEY1);
				}

				// Now seeing it's a leaf level just add the field and bail out
				parentClassInfo.add(fi);
				String expr;
				if (parentPrefix == null) {
					// LIST_SIZE_REGX matches an index of any number of digits.
					expr = parentFieldInfo.getName() + "." + LIST_SIZE_REGX;
				} else {
					expr = parentPrefix + "." + LIST_SIZE_REGX;
				}
				parentClassInfo.addExprFieldInfo(expr, fi);
				break;
			}
			for (PropertyDescriptor current : bi.getPropertyDescriptors()) {

				try {
					if (!"class".equals(current.getName())) {
						Field field = childClass.getDeclaredField(current.getName());
						// getter setter name
						FieldInfo fi = new FieldInfo();
						fi.setField(field);
						fi.setParentFieldInfo(parentFieldInfo);
						fi.setFieldName(field.getName());
						fi.setReadMethod(current.getReadMethod());
						fi.setWriteMethod(current.getWriteMethod());
						fi.setCls(field.getType());
						fi.setForUpdate(true);

						fi.getReadMethods().addAll(parentFieldInfo.getReadMethods());
						fi.getWriteMethods().addAll(parentFieldInfo.getWriteMethods());
						fi.getMethodClasses().addAll(parentFieldInfo.getMethodClasses());

						// If we have got a Field Serializer annotation on the
						// property then use that else ignore
						if (field != null && field.getAnnotation(FieldSerializer.class) != null) {

							FieldSerializer annot = field.getAnnotation(FieldSerializer.class);
							// Now set the fieldInfo property according to what
							// we got in the annotation
							if (parentFieldInfo.getName().contains(LIST_INDEX_KEY1)) {
								fi.setName(parentFieldInfo.getName() + "." + LIST_INDEX_KEY2 + "." + annot.shortName());
							} else {
								fi.setName(parentFieldInfo.getName() + "." + LIST_INDEX_KEY1 + "." + annot.shortName());
							}
							fi.setReadAtRuntime(annot.runtime());
							if (!annot.runtime()) {
								fi.setSerializer(SerializerUtil.getSerializer(annot.serializeUsing()));
							}

							fi.setSerializeIfNull(annot.serializeIfNull());

							// Do a setting of implementation Class
							if (annot.implementationClass() != Class.class) {
								fi.setImplementationClass(annot.implementationClass());
								fi.setCls(annot.implementationClass());
							}
							if (logger.isDebugEnabled()) {
								logger.debug("adding field for class: " + parentClassInfo.getCls() + " >>:" + fi.getName());
							}

							parentClassInfo.add(fi);

							// With a prefix, the expression builds on the outer list's expression,
							// for example "a.[0-9]+.b.[0-9]+.c".
							String expr = null;
							if (parentPrefix == null) {
								expr = parentFieldInfo.getName() + "." + LIST_SIZE_REGX + "." + annot.shortName();
							} else {
								expr = parentPrefix + "." + LIST_SIZE_REGX + "." + annot.shortName();
							}
							parentClassInfo.addExprFieldInfo(expr, fi);

							// Now set for all views
							for (Class currentView : annot.views()) {
								parentClassInfo.add(fi, currentView);
							}

							// runtime fields carry no serializer
							if (fi.getSerializer() != null) {

								Class serializerClass = fi.getSerializer().getClass();

								if (fi.getSerializer() instanceof ObjectSerializer) {
									// Extends this field's accessor chain with its own getter and
									// setter before recursing, so children can walk from the root
									// through this field.
									fi.getReadMethods().add(fi.getReadMethod());
									fi.getWriteMethods().add(fi.getWriteMethod());
									fi.getMethodClasses().add(fi.getCls());
									addFieldInfosForUpdate(parentClassInfo, fi, fi.getCls(), expr);
								} else if (ListSerializer.class.equals(serializerClass)) {

									fi.getReadMethods().add(fi.getReadMethod());
									fi.getWriteMethods().add(fi.getWriteMethod());
									fi.getMethodClasses().add(fi.getCls());

									// get the generic class for every thing else
									ParameterizedType listType = (ParameterizedType) fi.getField().getGenericType();

									Class objectClass = (Class) listType.getActualTypeArguments()[0];
									fi.setGenericCls(objectClass);

									addFieldInfosForListUpdate(parentClassInfo, fi, objectClass, expr);

								}
							}

						}

					}
				} catch (NoSuchFieldException nsfe) {
					if (logger.isDebugEnabled()) {
						logger.debug("no such field", nsfe);
						logger.debug("Field:" + current.getName() + " not found in class: " + childClass + ", it may be present in its parent");
					}
				}
			}
			childClass = childClass.getSuperclass();
		}

	}

	private static void addFieldInfosForUpdate(ClassInfo parentClassInfo, FieldInfo parentFieldInfo, Class childClass, String parentPrefix)
			throws IntrospectionException, Exception {

		while (childClass != null && !childClass.equals(Object.class)) {

			/**
			 * check all the bean properties for the class. This takes care of
			 * property in a class along with the corresponding write method and
			 * read method
			 */

			BeanInfo bi = Introspector.getBeanInfo(childClass);
			if (logger.isDebugEnabled())
				logger.debug(" Got BeanInfo for :" + childClass.getName());
			for (PropertyDescriptor current : bi.getPropertyDescriptors()) {

				try {
					if (!"class".equals(current.getName())) {
						Field field = childClass.getDeclaredField(current.getName());
						// getter setter name
						FieldInfo fi = new FieldInfo();
						fi.setField(field);
						fi.setParentFieldInfo(parentFieldInfo);
						fi.setFieldName(field.getName());
						fi.setReadMethod(current.getReadMethod());
						fi.setWriteMethod(current.getWriteMethod());
						fi.setCls(field.getType());
						fi.setForUpdate(true);

						fi.getReadMethods().addAll(parentFieldInfo.getReadMethods());
						fi.getWriteMethods().addAll(parentFieldInfo.getWriteMethods());
						fi.getMethodClasses().addAll(parentFieldInfo.getMethodClasses());

						// If we have got a Field Serializer annotation on the
						// property then use that else ignore
						if (field != null && field.getAnnotation(FieldSerializer.class) != null) {

							FieldSerializer annot = field.getAnnotation(FieldSerializer.class);
							// Now set the fieldInfo property according to what
							// we got in the annotation
							fi.setName(parentFieldInfo.getName() + "." + annot.shortName());
							fi.setReadAtRuntime(annot.runtime());
							if (!annot.runtime()) {
								fi.setSerializer(SerializerUtil.getSerializer(annot.serializeUsing()));
							}

							fi.setSerializeIfNull(annot.serializeIfNull());

							// Do a setting of implementation Class
							if (annot.implementationClass() != Class.class) {
								fi.setImplementationClass(annot.implementationClass());
								fi.setCls(annot.implementationClass());
							}
							if (logger.isDebugEnabled()) {
								logger.debug("adding field for class: " + parentClassInfo.getCls() + " >>:" + fi.getName());
							}

							parentClassInfo.add(fi);

							String localParentPrefix = parentPrefix;
							if (parentPrefix != null) {
								localParentPrefix = parentPrefix + "." + annot.shortName();
								parentClassInfo.addExprFieldInfo(localParentPrefix, fi);
							}

							// Now set for all views
							for (Class currentView : annot.views()) {
								parentClassInfo.add(fi, currentView);
							}

							// runtime fields carry no serializer
							if (fi.getSerializer() != null) {

								Class serializerClass = fi.getSerializer().getClass();

								if (fi.getSerializer() instanceof ObjectSerializer) {
									fi.getReadMethods().add(fi.getReadMethod());
									fi.getWriteMethods().add(fi.getWriteMethod());
									fi.getMethodClasses().add(fi.getCls());
									addFieldInfosForUpdate(parentClassInfo, fi, fi.getCls(), localParentPrefix);
								} else if (ListSerializer.class.equals(serializerClass)) {
									fi.getReadMethods().add(fi.getReadMethod());
									fi.getWriteMethods().add(fi.getWriteMethod());
									fi.getMethodClasses().add(fi.getCls());

									// get the generic class for every thing else
									ParameterizedType listType = (ParameterizedType) fi.getField().getGenericType();

									Class objectClass = (Class) listType.getActualTypeArguments()[0];
									fi.setGenericCls(objectClass);

									// The list's own name is passed as the prefix, so element
									// expressions here start from that dotted name and not from an
									// indexed regex.
									addFieldInfosForListUpdate(parentClassInfo, fi, objectClass, fi.getName());

								}
							}

						}

					}
				} catch (NoSuchFieldException nsfe) {
					if (logger.isDebugEnabled()) {
						logger.debug("no such field", nsfe);
						logger.debug("Field:" + current.getName() + " not found in class: " + childClass + ", it may be present in its parent");
					}
				}
			}
			childClass = childClass.getSuperclass();
		}

	}

	/**
	 * For all serializers which are guaranteed to be singular, we do not do a
	 * lazy initialization on read initialize only once and then reuse the
	 * serializer everywhere
	 * 
	 * @param cls
	 * @return
	 * @throws Exception
	 */
	public static Serializer getSerializer(Class cls) throws Exception {

		Serializer serializer = allSerializers.get(cls);
		if (serializer == null) {
			// The get-then-put is not atomic, so two threads can each create an instance; the last
			// put wins.
			if (Serializer.class.isAssignableFrom(cls)) {
				serializer = (Serializer) cls.newInstance();
				allSerializers.put(cls, serializer);
			}
		}
		return serializer;
	}

}
