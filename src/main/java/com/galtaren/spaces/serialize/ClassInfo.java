package com.galtaren.spaces.serialize;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Describes a class as presented by a class level annotation
 */
public class ClassInfo {

  private static Log log = LogFactory.getLog(ClassInfo.class);

  @SuppressWarnings("rawtypes")
  private Class cls;

  private String name;
  
  /**
   * Keyed by short name; add rejects a short name seen before.
   */
  private ConcurrentHashMap<String, FieldInfo> allShortNameFieldMap;
  /**
   * Holds short names from add and Java field names from setCorrelationFieldInfo and setIdInfo.
   */
  private ConcurrentHashMap<String, FieldInfo> allNameFieldMap;
  @SuppressWarnings("rawtypes")
  private ConcurrentHashMap<String, FieldInfo> allExprFieldsViewMap = new ConcurrentHashMap<String, FieldInfo>();
  
  /**
   * The constructor seeds DefaultSerializationView with an empty list, so add(fi) can append to it
   * without a null check.
   */
  private ConcurrentHashMap<Class, ArrayList<FieldInfo>> allFieldsViewMap = new ConcurrentHashMap<Class, ArrayList<FieldInfo>>();

  private FieldInfo correlationFieldInfo;
  private FieldInfo idInfo;
  private FieldInfo nsInfo;
  private FieldInfo vidInfo;
  private Serializer serializer;

  @SuppressWarnings("rawtypes")
  ClassInfo(Class cls, String name) {
    this.cls = cls;
    this.name = name;

    allShortNameFieldMap = new ConcurrentHashMap<String, FieldInfo>();
    allNameFieldMap = new ConcurrentHashMap<String, FieldInfo>();
    allFieldsViewMap.put(DefaultSerializationView.class, new ArrayList<FieldInfo>());
  }


  @SuppressWarnings("rawtypes")
  public Class getCls() {
    return cls;
  }

  public String getName() {
    return name;
  }

  /**
   * Adds the provided field to this ClassInfo
   * 
   * @param fi the fieldInfo to add to this instance
   */
  public void add(FieldInfo fi) {
    // Both maps are updated before the duplicate check, so when the exception is thrown the new
    // field has already replaced the old one under that name. It is not appended to the default
    // view.
    FieldInfo oldFi = allShortNameFieldMap.put(fi.getName(), fi);
    allNameFieldMap.put(fi.getName(), fi);

    if (oldFi != null) {
      String msg = "In class: " + getCls().getName() + " shortname: " + fi.getName() + " of field: " + fi.getFieldName()
          + " has been duplicated by field: " + oldFi.getFieldName();
      log.error(msg);
      throw new RuntimeException(msg);
    }

    allFieldsViewMap.get(DefaultSerializationView.class).add(fi);
  }

  /**
   * Verifies if this class has any declared fields for the specified view.
   */
  public boolean hasFieldsForView(Class<? extends SerializationView> view) {
    // Always true for DefaultSerializationView, even when no field was added.
    return allFieldsViewMap.containsKey(view);
  }

  public List<FieldInfo> getFields(Class<? extends SerializationView> view) {
    if (log.isDebugEnabled()) {
      log.debug("quering for class" + view);
    }

    // Returns null for a view with no declared fields. The stored list itself is returned, so
    // changes to it change this ClassInfo.
    return allFieldsViewMap.get(view);
  }

  /**
   * Returns true when this class defines more than one field expression rule.
   */
  public boolean hasCustomViews() {
    // A single expression rule gives false; at least two are needed.
    return allExprFieldsViewMap.size() > 1;
  }

  /**
   * Given a field's name, returns the corresponding instance of FieldInfo
   * 
   * @param fieldName the short name of the field (set in the FieldSerializer)
   * @return the instance of FieldInfo or null in case of a non existing field
   */
  public FieldInfo getFieldInfo(String fieldName) {
    return allShortNameFieldMap.get(fieldName);
  }

  /**
   * Stores the provided field as a field for the specified view.
   * 
   * @param fi the fieldInfo instance for the field
   * @param currentView the view for which this field is declared
   */
  public void add(FieldInfo fi, Class currentView) {
    // A view's list is created when its first field is added. Fields keep call order, and a field
    // added twice appears twice.
    ArrayList<FieldInfo> allCurrentViewFields = allFieldsViewMap.get(currentView);

    if (allCurrentViewFields == null) {
      allCurrentViewFields = new ArrayList<FieldInfo>();
      allFieldsViewMap.put(currentView, allCurrentViewFields);
    }

    allCurrentViewFields.add(fi);
  }

  /**
   * Returns the correlation field descriptor of this object
   * 
   * @return the correlation field on this object or null if one isn't set
   */
  public FieldInfo getCorrelationFieldInfo() {
    return correlationFieldInfo;
  }

  public void setCorrelationFieldInfo(FieldInfo fieldInfo) {
    correlationFieldInfo = fieldInfo;
    // The field is also registered under its Java field name; fieldInfo must not be null.
    allNameFieldMap.put(fieldInfo.getFieldName(), fieldInfo);
  }

  /**
   * Returns the descriptor of the ID field
   * 
   * @return the descriptor of the ID field or null in case none exists
   */
  public FieldInfo getIdInfo() {
    return idInfo;
  }

  public void setIdInfo(FieldInfo idInfo) {
    this.idInfo = idInfo;
    allNameFieldMap.put(idInfo.getFieldName(), idInfo);
  }

  public FieldInfo getNsInfo() {
    return nsInfo;
  }

  public void setNsInfo(FieldInfo nsInfo) {
    this.nsInfo = nsInfo;
  }

  public FieldInfo getVidInfo() {
    return vidInfo;
  }

  public void setVidInfo(FieldInfo vidInfo) {
    this.vidInfo = vidInfo;
  }


  @Override
  public String toString() {
    return "ClassInfo{" + "cls=" + cls + ", name=" + name + ", allShortNameFieldMap="
        + allShortNameFieldMap + ", allNameFieldMap=" + allNameFieldMap + ", " + "allFieldsViewMap="
        + allFieldsViewMap + ", correlationFieldInfo=" + correlationFieldInfo + ", idInfo=" + idInfo
        + ", nsInfo=" + nsInfo + ", vidInfo=" + vidInfo + '}';
  }

  public Map<String, FieldInfo> getAllExprFieldsViewMap() {
    return allExprFieldsViewMap;
  }

  /**
   * Defines a property value expression filter
   */
  public void addExprFieldInfo(String regex, FieldInfo fi) {
    // A second rule with the same regex replaces the first.
    getAllExprFieldsViewMap().put(regex, fi);
  }

  public void setSerializer(Serializer serializer) {
    this.serializer = serializer;
  }

  public Serializer getSerializer() {
    return serializer;
  }
}
