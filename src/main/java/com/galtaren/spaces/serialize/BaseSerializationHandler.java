/*
 * Turns registered objects into a JSON-style token stream written into a ByteBuffer and reads them
 * back, leaving the concrete format to subclasses through getParser and getGenerator. Every path
 * first looks up the ClassInfo that SerializerUtil holds for the class. A class-level serializer,
 * when present, handles the whole object; otherwise each FieldInfo of the chosen view is written
 * or read by its own Serializer. Plain serialization wraps the fields in an object keyed by the
 * class name, which the name-based deserializeObject and the skipInitialNodes flag expect, while
 * update serialization wraps them in a "$set" object. Expression fields with "$" and "#"
 * placeholders map list elements to indexed field names in both directions.
 */
package com.galtaren.spaces.serialize;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonToken;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseSerializationHandler implements SerializationHandler {
	/**
	 * Messages from this class are logged under the SerializerUtil logger name.
	 */
	private static Log logger = LogFactory.getLog(SerializerUtil.class);
	/**
	 * Assigned by subclass constructors, as BsonSerializationHandler does; the parser and
	 * generator factories read it.
	 */
	protected JsonFactory sf;

	public SerializationResult serializeObject(Object object, Class<? extends SerializationView> cls, ByteBuffer buffer) throws SerializationException {
		return serializeObject(object, cls, Operation.NONE, buffer);
	}

	/**
	 * The object must not be null, because its class is looked up first; with no ClassInfo nothing
	 * is written and null is returned, otherwise the result wraps the same buffer.
	 */
	public SerializationResult serializeObject(Object object, Class<? extends SerializationView> cls, Operation oper, ByteBuffer buffer)
			throws SerializationException {

		if (SerializerUtil.getClassInfo(object.getClass()) == null) {
			logger.error("No Serializer was registered for the class: " + object.getClass() + " returning null ");
			return null;
		}

		// NONE takes the path with the class-name wrapper; every other operation goes through
		// serializeForOperation.
		if(Operation.NONE.equals(oper))
			serialize(object, cls, buffer);
		else
			serializeForOperation(object, cls, oper, buffer);

		return new SerializationResult(buffer);
	}

	public SerializationResult serializeObject(Object obj, ByteBuffer buffer) throws SerializationException {
		return serializeObject(obj, DefaultSerializationView.class, Operation.NONE, buffer);
	}
	
	public SerializationResult serializeObject(Object obj, Operation oper, ByteBuffer buffer) throws SerializationException {
		return serializeObject(obj, DefaultSerializationView.class, oper, buffer);
	}
	

	/**
	 * For UPDATE the output is {"$set": {...}} and "_id" fields are left out; any other operation
	 * writes the fields as a bare object without the class-name wrapper.
	 */
	private void serializeForOperation(Object obj, Class<? extends SerializationView> view, Operation oper, ByteBuffer byteBuffer) throws SerializationException {
		try {
			ByteBufferOutputStream bbos = new ByteBufferOutputStream(byteBuffer);
			ClassInfo ci = SerializerUtil.getClassInfo(obj.getClass());
			Generator jg = getGenerator(bbos);
			boolean idSet = false;

			switch (oper) {
				case UPDATE:
					jg.writeStartObject();
					jg.writeFieldName("$set");
					idSet=true;
					break;
				default:
					break;
			}

			// A class-level serializer writes the body itself, so only the outer "$set" object is
			// closed here for UPDATE.
			if (ci.getSerializer() != null) {
				ci.getSerializer().serialize(obj, jg, null, view);
				if(Operation.UPDATE.equals(oper))
					jg.writeEndObject();

				jg.flush();
				jg.close();
				bbos.markComplete();
			} else {
				
				jg.writeStartObject();

				// For a named view other than the default and AllViews, fields tagged AllViews are
				// written first and then the view's own, so each named view also carries the
				// shared fields.
				if (!view.equals(DefaultSerializationView.class) && !view.equals(AllViews.class) && ci.getFields(AllViews.class) != null) {
					serializeToBSON(jg, obj, ci, AllViews.class, Operation.UPDATE.equals(oper), idSet);
				}

				serializeToBSON(jg, obj, ci, view, Operation.UPDATE.equals(oper), idSet);

				jg.writeEndObject();
				if(Operation.UPDATE.equals(oper))
					jg.writeEndObject();
				
				jg.flush();
				jg.close();
				bbos.markComplete();
			}
		} catch (Exception ex) {
			logger.error("Error encountered during Serialization", ex);
			// Clearing the buffer keeps partly written bytes from being read as output; the cause
			// survives only as its message.
			byteBuffer.clear();
			throw new SerializationException(ex.getMessage());
		}
	}

	private void serialize(Object obj, Class<? extends SerializationView> view, ByteBuffer byteBuffer)
			throws SerializationException {
		try {
			ByteBufferOutputStream baos = new ByteBufferOutputStream(byteBuffer);
			ClassInfo ci = SerializerUtil.getClassInfo(obj.getClass());
			Generator jg = getGenerator(baos);

			if (ci.getSerializer() != null) {
				ci.getSerializer().serialize(obj, jg, null, view);
				jg.flush();
				jg.close();
				baos.markComplete();
				baos.setByteBuffer(null);
			} else {
				jg.writeStartObject();

				// A class registered as "Account" is written as {"Account": {...fields}};
				// deserializeObject(InputStream) reads that key back to choose the class.
				jg.writeFieldName(ci.getName());

				jg.writeStartObject();

				if(!view.equals(DefaultSerializationView.class) && !view.equals(AllViews.class) && ci.hasFieldsForView(AllViews.class)){
					serializeToBSON(jg, obj, ci, AllViews.class, false, false);
				}

				serializeToBSON(jg, obj, ci, view, false, false);

				jg.writeEndObject();
				jg.writeEndObject();
				jg.flush();
				jg.close();
				baos.markComplete();
				baos.setByteBuffer(null);
			}
		} catch (Exception ex) {
			logger.error("Error encountered during Serialization", ex);
			byteBuffer.clear();
			throw new SerializationException(ex.getMessage());
		}
	}

	/**
	 * Exceptions are logged and rethrown, so a failing field fails the whole call and no partial
	 * output is taken for complete.
	 */
	private void serializeToBSON(Generator jg, Object obj, ClassInfo ci, Class<? extends SerializationView> serializationView, boolean isUpdate, boolean idSet) throws SerializationException {
		try {
			List<FieldInfo> fis = ci.getFields(serializationView);

			if(fis==null)
				return;

			for (FieldInfo fi : fis) {

				// idSet is true only on the UPDATE path, so "_id" is never placed inside "$set".
				if("_id".equals(fi.getName()) && idSet)
					continue;

				//Expression fields are only written outside updates; embedded objects and lists are never written in updates.
				if((fi.isForUpdate() && !isUpdate)
						|| (isUpdate && ((fi.getSerializer() instanceof ObjectSerializer)
						|| (fi.getSerializer() instanceof ListSerializer)))){
					continue;
				}

				//Expression fields are resolved through their chain of read methods.
				if(fi.isForUpdate()) {

					// lRef follows the getter chain from the owning object; methodsCalled records
					// how many getters were used, so element processing resumes right after the
					// list.
					Object lRef = obj;
					int methodsCalled=0;

					//Call the read methods until a list or null is reached.
					for(Method readMethod : fi.getReadMethods()) {
						lRef = readMethod.invoke(lRef);
						methodsCalled=methodsCalled+1;

						if(lRef==null || lRef instanceof List)
							break;
					}

					//Map the values in the list to the field identifier.
					if(lRef != null && lRef instanceof List) {
						int i =0;
						for(Object current : (List) lRef) {
							Object o = current;
							// Each element continues through the getters left after the list,
							// stopping at the first null.
							for(int j=methodsCalled; j<fi.getReadMethods().size(); j=j+1) {
								o = fi.getReadMethods().get(j).invoke(o);
								if(o==null)
									break;
							}

							// A null inside the list writes nothing for that element; the later
							// elements keep their positions.
							if(o==null) {
								i=i+1;
								continue;
							}
							else if(o instanceof List) {
								// A list reached inside an element is expanded as well, with cnt
								// counting its items.
								int cnt = 0;
								for(Object listObject : (List) o) {
									// Every "$" becomes the element index and every "#" the inner
									// index: for "orders.$.tags.#", the second tag of element 0 is
									// written as "orders.0.tags.1", and for "orders.$.total"
									// element 2 gives "orders.2.total".
									fi.getSerializer().serialize(listObject, jg, fi, fi.getName().replace("$", ""+i).replace("#", ""+cnt), serializationView);
									cnt++;
								}
							}
							else 
								fi.getSerializer().serialize(o, jg, fi, fi.getName().replace("$", ""+i), serializationView);

							i=i+1;
						}
					}else if (lRef != null){
						// When the chain ends without a list, the value reached is passed as the
						// source under the field's own name, with no index substitution.
						fi.getSerializer().serialize(lRef, jg, fi, serializationView);
					}
				}
				else if (fi.isReadAtRuntime()) {
					Object value = fi.getReadMethod().invoke(obj);
					// The serializer is chosen from the runtime class of the value and falls back
					// to its direct superclass; a null value is left out.
					if (value == null)
						continue;
					Serializer sz = SerializerUtil.getSerializer(value.getClass());
					if (sz == null)
						sz = SerializerUtil.getSerializer(value.getClass().getSuperclass());
					// The owning object, not the value already read, is passed as source; if
					// neither the class nor its superclass has a serializer, the call fails and is
					// rethrown as SerializationException.
					sz.serialize(obj, jg, fi, serializationView);
				} else
					fi.getSerializer().serialize(obj, jg, fi, serializationView);
			}
		} catch (Exception ex) {
			logger.error("Error encountered during Serialization", ex);
			throw new SerializationException(ex);
		}
	}

	public Object deserializeObject(InputStream inputStream) throws SerializationException {
		return deserializeObject(inputStream, DefaultSerializationView.class);
	}

	public Object deserializeObject(InputStream inputStream, Class<? extends SerializationView> viewClass)
			throws SerializationException {

		String token = null;

		try {

			Parser jp = getParser(inputStream);
			// The first two tokens enter the outer object and reach its class-name key, which
			// picks the ClassInfo; the third enters the inner object. The class needs a
			// no-argument constructor for newInstance.
			jp.nextToken();
			jp.nextToken();
			String recordType = jp.getCurrentName();
			token = recordType;
			jp.nextToken();
			ClassInfo ci = SerializerUtil.getClassInfoByName(recordType);
			Object obj = ci.getCls().newInstance();

			// A class-level serializer consumes the rest of the stream itself.
			if (ci.getSerializer() != null) {
				ci.getSerializer().deserialize(jp, obj, null, viewClass);
				return obj;
			}

			// The loop ends at the inner object's END_OBJECT; the outer wrapper's end is never
			// read.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				jp.nextToken();
				// As in the other overload, "_id" maps to the id field and a field with no
				// metadata is skipped.
				FieldInfo fi = "_id".equals(fieldName) ? ci.getIdInfo() : ci.getFieldInfo(fieldName);
				if (fi == null) {
					// skipChildren jumps over an object or array value and leaves a scalar in
					// place, which the next nextToken passes.
					jp.skipChildren();
					continue;
				}
				fi.getSerializer().deserialize(jp, obj, fi, viewClass);
			}
			return obj;
		} catch (Exception ex) {
			// Here token only ever holds the class name read from the wrapper.
			logger.error("Error encountered during Deserialization, last token read: " + token, ex);
			throw new SerializationException(ex);
		}
	}

	public Object deserializeObject(Class objectClass, InputStream inputStream,
			Class<? extends SerializationView> viewClass) throws SerializationException {

		try {
			ClassInfo ci = SerializerUtil.getClassInfo(objectClass);
			// The registered class is instantiated through its no-argument constructor and filled
			// from a bare object, since skipInitialNodes is false.
			Object obj = ci.getCls().newInstance();
			return deserializeObject(obj, inputStream, viewClass, false);
		} catch (Exception ex) {
			logger.error("Error encountered during Deserialization, for class: " + objectClass, ex);
			throw new SerializationException(ex);
		}
	}

	public Object deserializeObject(Class cls, InputStream inputStream) throws SerializationException {
		try {
			ClassInfo ci = SerializerUtil.getClassInfo(cls);
			Object obj = ci.getCls().newInstance();
			return deserializeObject(obj, inputStream, DefaultSerializationView.class, false);
		} catch (Exception ex) {
			logger.error("Error encountered during Deserialization, for class: "
							+ cls, ex);
			throw new SerializationException(ex);
		}
	}

	public Object deserializeObject(Object object, InputStream inputStream, boolean skipInitialNodes) throws SerializationException {
		return deserializeObject(object, inputStream, DefaultSerializationView.class, skipInitialNodes);
	}

	public Object deserializeObject(Object object, InputStream inputStream) throws SerializationException {
		return deserializeObject(object, inputStream, DefaultSerializationView.class, false);
	}

	public Object deserializeObject(Object object, InputStream inputStream, Class<? extends SerializationView> viewClass, boolean skipInitialNodes)
			throws SerializationException {

		String token = null;
		
		try {
			Parser jp = getParser(inputStream);
			ClassInfo ci = SerializerUtil.getClassInfo(object.getClass());
			jp.nextToken();

			// True steps over the class-name key and the inner START_OBJECT, so output of the
			// plain serialize path can be read into an existing object; false expects the fields
			// directly in the first object.
			if (skipInitialNodes) {
				jp.nextToken();
				jp.nextToken();
			}

			if (ci.getSerializer() != null) {
				ci.getSerializer().deserialize(jp, object, null, viewClass);
				return object;
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				// token keeps the last field name so the error log can point at it.
				token = fieldName;
				jp.nextToken();
				
				Object reference = object;
				FieldInfo fi = null;
				
				if("_id".equals(fieldName))
					fi = ci.getIdInfo();
				else
					fi = ci.getFieldInfo(fieldName);

				boolean wasList = false;
				boolean valueConsumed = false;

				//Check if it's a dotted field name
				if(fi==null) {

					// Names with no direct FieldInfo are tried against the expression-field keys,
					// each used as a regular expression through String.matches; the first matching
					// key is used.
					Iterator<String> fis = ci.getAllExprFieldsViewMap().keySet().iterator();

					String currentKey = null; 

					while (fis.hasNext()) {
						currentKey = fis.next();

						// This if block sets reference for List type variables.
						if (fieldName.matches(currentKey)) {
							wasList = true;

							fi = ci.getAllExprFieldsViewMap().get(currentKey);

							// Segments are lined up by position: key name "orders.$.total" with
							// field "orders.2.total" gives arrayIndexStr "2", and a "#" segment
							// yields the inner index the same way.
							String[] fieldsList = fieldName.split("\\.");
							String[] keyList = fi.getName().split("\\.");

							String arrayIndexStr = null;
							String nestedArrayIndexStr = null;

							//Find the positions of the $ and #, if present. Later used to re initialize the object in the array or lists.
							for (int i = 0; i < keyList.length; i++) {
								if ("$".equals(keyList[i])) {
									arrayIndexStr = fieldsList[i];
								}

								if ("#".equals(keyList[i])) {
									nestedArrayIndexStr = fieldsList[i];
								}
							}

							if (arrayIndexStr != null) {

								// Missing objects along the getter chain are created (an ArrayList
								// for List types) and stored through the matching setter; i ends
								// one past the getter that produced the list.
								int i = 0;
								Object prevRef = reference;
								//Setup the reference objects.
								for (Method method : fi
										.getReadMethods()) {
									reference = method.invoke(prevRef);

									if (reference == null) {
										Class cls = fi.getMethodClasses().get(i);
										if (List.class.equals(cls))
											reference = new ArrayList<Object>();
										else
											reference = cls.newInstance();

										Method writeMethod = fi
												.getWriteMethods().get(i);

										writeMethod.invoke(prevRef, reference);

									}
									i++;

									//At any instance if the reference object is collection, break.
									if(List.class.isAssignableFrom(reference.getClass()))
										break;

									prevRef=reference;
								}

								//The remaining read methods continue from the current value of i.
								List listRef = (List) reference;
								int j=0;
								int k=0;

								// A non-numeric index segment makes parseInt throw, which is
								// rethrown as SerializationException.
								int arrayIndex = Integer.parseInt(arrayIndexStr);
								int innerArrayIndex = nestedArrayIndexStr == null ? 0 : Integer.parseInt(nestedArrayIndexStr);

								// Elements are added only when the list is too short, and
								// List.add(index, element) rejects an index beyond the current
								// size, so indexes must arrive in order from the list's size, for
								// example 0 then 1, never 1 first.
								if (listRef.size() <= arrayIndex || nestedArrayIndexStr!= null) {
									// The element type comes from the nearest ancestor whose
									// declared field type is parameterized, such as List<Item>.
									FieldInfo parentFieldInfo = fi.getParentFieldInfo();

									//This connects to the first parent that has the list iterable that has to be initalized.
									while (parentFieldInfo != null && !ParameterizedType.class.isAssignableFrom(parentFieldInfo
											.getField().getGenericType().getClass())) {
										parentFieldInfo = parentFieldInfo.getParentFieldInfo();
									}


									// Without generic information the key search is left and no
									// element is built for this field.
									if (parentFieldInfo == null) {
										logger.error("Error while obtaining generic information for listRef: " + listRef
												+ " for field" + fi);
										break;
									}

									FieldInfo superParentFieldInfo = null;

									// For a nested index, the outer list's element type comes from
									// the nearest parameterized ancestor above the direct parent.
									if (nestedArrayIndexStr != null) {
										superParentFieldInfo = fi.getParentFieldInfo()
												.getParentFieldInfo();

										//This connects to the first parent that has the list iterable that has to be initialized.
										while (superParentFieldInfo != null
												&& !ParameterizedType.class
												.isAssignableFrom(superParentFieldInfo
														.getField().getGenericType()
														.getClass())) {
											superParentFieldInfo = superParentFieldInfo
													.getParentFieldInfo();
										}


										if (superParentFieldInfo == null) {
											logger.error("Error while obtaining generic information for listRef: " + listRef
													+ " for field" + fi);
											break;
										}

									}

									if (superParentFieldInfo != null) {

										// j keeps the getter position that leads from an outer
										// element to the inner list, reused below to fetch the
										// inner element.
										j=i;
										ParameterizedType listType = null;
										Object superObj = null;

										listType = (ParameterizedType) superParentFieldInfo
												.getField().getGenericType();

										// The outer element is created at arrayIndex when missing,
										// otherwise the existing one is reused.
										if(listRef.size() <= arrayIndex ) {
											Class superClass = ((Class) listType
													.getActualTypeArguments()[0]);
											superObj = superClass
													.newInstance();

											listRef.add(arrayIndex, superObj);
										}else{
											superObj = listRef.get(arrayIndex);
										}


										// Each remaining getter is read from the outer element as
										// a list, created if null, and given a new inner element
										// when shorter than the inner index; i ends at the chain's
										// end, so the later setup loop does nothing for nested
										// fields.
										for(;i < fi
												.getReadMethods().size(); i++){

											Object innerObject=  fi
													.getReadMethods().get(i).invoke(superObj);

											if(innerObject == null && List.class.isAssignableFrom(fi.getMethodClasses().get(i))){
												innerObject=  new ArrayList();
												fi
														.getWriteMethods().get(i).invoke(superObj, innerObject);
											}

											List innerObjectList = (List) innerObject;

											if (innerObjectList
													.size() <= innerArrayIndex) {
												listType = (ParameterizedType) parentFieldInfo
														.getField()
														.getGenericType();

												Class objectClass = ((Class) listType
														.getActualTypeArguments()[0]);
												Object obj = objectClass
														.newInstance();

												innerObjectList.add(
														innerArrayIndex, obj);

											}

										}

									}else {

										// Initializing field with list type.
										ParameterizedType listType = (ParameterizedType) parentFieldInfo
												.getField().getGenericType();

										// Lists of String, Integer, Long, Float, Double or
										// BigDecimal take the current token's value directly;
										// valueConsumed then skips the serializer call for this
										// field.
										if (handledPrimitives(listType, listRef, arrayIndex, jp)){
											valueConsumed = true;
											break;
										}

										Class objectClass = ((Class) listType
												.getActualTypeArguments()[0]);
										Object obj = objectClass.newInstance();

										listRef.add(arrayIndex, obj);

									}
								}

								// reference becomes the list element, or its inner element for
								// nested indexes, that owns the remaining getters.
								reference = listRef.get(arrayIndex);

								//Handle the additional list
								if(nestedArrayIndexStr != null ){
									List innerObjectList =  (List) fi.getReadMethods().get(j).invoke(reference);
									reference = innerObjectList.get(innerArrayIndex);
								}
								//Setup the reference objects.
								for (; i < fi
										.getReadMethods().size(); i++) {
									// Each remaining value is created when null and always written
									// back through its setter before the walk goes one level
									// deeper.
									Object innerObject=  fi
											.getReadMethods().get(i).invoke(reference);

									if(innerObject == null)
										innerObject = fi.getMethodClasses().get(i).newInstance();

									fi
											.getWriteMethods().get(i).invoke(reference, innerObject);

									reference = innerObject;
								}
							}

							// Only the first matching key is applied.
							break;
						}
					}
				}

				if(valueConsumed){
					continue;
				}
				
				if (fi == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Field found with no serialization metadata:" + fieldName);
					}
					// An object or array value is skipped whole.
					jp.skipChildren();
					continue;
				}

				// An expression field matched by its exact name has its getter chain walked from
				// the object, with missing values created and stored, so the serializer writes
				// into the innermost object.
				if (fi.isForUpdate() && !wasList) {
					int i = 0;
					Object prevRef = reference;
					//Setup the reference objects.
					for (Method method : fi.getReadMethods()) {

						reference = method.invoke(reference);

						if (reference == null) {
							Class cls = fi.getMethodClasses().get(i);
							reference = cls.newInstance();

							Method writeMethod = fi.getWriteMethods().get(i);
							writeMethod.invoke(prevRef, reference);

						}
						i++;
						prevRef = reference;
					}
				}

				Serializer sz = fi.getSerializer();

				// With no fixed serializer, a runtime-read field picks one from the class of its
				// current value, falling back to the superclass, so the field must already hold a
				// non-null value.
				if (sz == null) {
					if (fi.isReadAtRuntime()) {
						Object value = fi.getReadMethod().invoke(reference);
						sz = SerializerUtil.getSerializer(value.getClass());
						if (sz == null)
							sz = SerializerUtil.getSerializer(value.getClass().getSuperclass());
					}
				}
				// reference is the object that receives the value: the top-level object, or the
				// nested one reached above.
				sz.deserialize(jp, reference, fi, viewClass);
			}
			return object;
		} catch (Exception ex) {
			logger.error("Error encountered during Deserialization, last token read: " + token, ex);
			throw new SerializationException(ex);
		}
	}

	/**
	 * Adds the current token's value at arrayIndex when the element type is one of six scalar
	 * classes, checked in order, and returns false for any other type so the caller builds a bean
	 * element; the type argument must be a plain Class, since it is cast without a check.
	 */
	private boolean handledPrimitives(ParameterizedType listType, List listRef, int arrayIndex, Parser jp)
			throws IOException {
		if (String.class.isAssignableFrom((Class) listType
				.getActualTypeArguments()[0])) {
			listRef.add(arrayIndex, jp.getText());
			   return  true;
		}

		if (Integer.class.isAssignableFrom((Class) listType
				.getActualTypeArguments()[0])) {
			listRef.add(arrayIndex, jp.getIntValue());
			return true;
		}

		if (Long.class.isAssignableFrom((Class) listType
				.getActualTypeArguments()[0])) {
			listRef.add(arrayIndex, jp.getLongValue());
			return true;
		}

		if (Float.class.isAssignableFrom((Class) listType
				.getActualTypeArguments()[0])) {
			listRef.add(arrayIndex, jp.getFloatValue());
			return true;
		}

		if (Double.class.isAssignableFrom((Class) listType
				.getActualTypeArguments()[0])) {
			listRef.add(arrayIndex, jp.getDoubleValue());
			return true;
		}

		if (BigDecimal.class.isAssignableFrom((Class) listType
				.getActualTypeArguments()[0])) {
			listRef.add(arrayIndex, jp.getDecimalValue());
			return true;
		}

		return  false;
	}

	/**
	 * Every serialize and deserialize call creates a new parser or generator over the given
	 * stream.
	 */
	public abstract Parser getParser(InputStream inputStream) throws IOException;

	public abstract Generator getGenerator(OutputStream outputStream) throws IOException;

}
