/*
 * Mutable description of one annotated field: the reflected field, its names, accessors, classes,
 * serializer and flags. Apart from the enum lookup, which is built lazily on first use, every
 * member only stores what callers set. A nested field links to its parent and keeps the method
 * chain from the top-level object.
 */
package com.galtaren.spaces.serialize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a field as presented by its field level annotation. A field reached for update
 * through a nested object or a list keeps the chain of read and write methods, and the classes
 * they belong to, from the top level object down to itself.
 */
public class FieldInfo {

  private Field field;
  private String fieldName;
  private String name;
  private Method readMethod;
  private Method writeMethod;
  @SuppressWarnings("rawtypes")
  private Class cls;
  @SuppressWarnings("rawtypes")
  private Class genericCls;
  @SuppressWarnings("rawtypes")
  private Class implementationClass;
  private Serializer serializer;
  private boolean readAtRuntime;
  private boolean serializeIfNull;
  private boolean forUpdate;
  private FieldInfo parentFieldInfo;
  /**
   * These three chain lists are final and have no setters; their getters hand out the lists
   * themselves, so callers build a chain by adding to what those getters return.
   */
  private final List<Method> readMethods = new ArrayList<Method>();
  private final List<Method> writeMethods = new ArrayList<Method>();
  @SuppressWarnings("rawtypes")
  private final List<Class> methodClasses = new ArrayList<Class>();
  /**
   * volatile, so the single write publishes a fully built map: a thread that reads a non-null
   * value sees all its entries.
   */
  private volatile Map<String, Object> allEnumTypes;

  public Field getField() {
    return field;
  }

  public void setField(Field field) {
    this.field = field;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Method getReadMethod() {
    return readMethod;
  }

  public void setReadMethod(Method readMethod) {
    this.readMethod = readMethod;
  }

  public Method getWriteMethod() {
    return writeMethod;
  }

  public void setWriteMethod(Method writeMethod) {
    this.writeMethod = writeMethod;
  }

  @SuppressWarnings("rawtypes")
  public Class getCls() {
    return cls;
  }

  @SuppressWarnings("rawtypes")
  public void setCls(Class cls) {
    this.cls = cls;
  }

  @SuppressWarnings("rawtypes")
  public void setGenericCls(Class genericCls) {
    this.genericCls = genericCls;
  }

  @SuppressWarnings("rawtypes")
  public void setImplementationClass(Class implementationClass) {
    this.implementationClass = implementationClass;
  }

  public Serializer getSerializer() {
    return serializer;
  }

  public void setSerializer(Serializer serializer) {
    this.serializer = serializer;
  }

  public boolean isReadAtRuntime() {
    return readAtRuntime;
  }

  public void setReadAtRuntime(boolean readAtRuntime) {
    this.readAtRuntime = readAtRuntime;
  }

  public boolean isSerializeIfNull() {
    return serializeIfNull;
  }

  public void setSerializeIfNull(boolean serializeIfNull) {
    this.serializeIfNull = serializeIfNull;
  }

  public boolean isForUpdate() {
    return forUpdate;
  }

  public void setForUpdate(boolean forUpdate) {
    this.forUpdate = forUpdate;
  }

  public FieldInfo getParentFieldInfo() {
    return parentFieldInfo;
  }

  public void setParentFieldInfo(FieldInfo parentFieldInfo) {
    this.parentFieldInfo = parentFieldInfo;
  }

  public List<Method> getReadMethods() {
    return readMethods;
  }

  public List<Method> getWriteMethods() {
    return writeMethods;
  }

  @SuppressWarnings("rawtypes")
  public List<Class> getMethodClasses() {
    return methodClasses;
  }

  /**
   * Maps the text EnumSerializer writes for each constant of the enum class held in cls,
   * its toString(), to the constant.
   */
  public Map<String, Object> getAllEnumTypes() {
    // The check is not synchronized, so two threads may both build the map. Each build has the
    // same content from the same cls, and the last write wins, so callers only ever get a complete
    // map.
    if (allEnumTypes == null) {
      Map<String, Object> enumTypes = new HashMap<String, Object>();
      // getEnumConstants returns null when cls is not an enum, so the loop then throws
      // NullPointerException; call this only for enum fields. Two constants with the same
      // toString() leave the later one mapped.
      for (Object constant : cls.getEnumConstants()) {
        enumTypes.put(constant.toString(), constant);
      }
      allEnumTypes = enumTypes;
    }
    return allEnumTypes;
  }
}
