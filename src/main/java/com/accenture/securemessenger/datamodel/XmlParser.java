/*
 * Builds an instance of a given class from an XML string by reflection. For each field the class
 * declares, it takes the first descendant element whose tag equals the field name. It converts
 * that element's text to the field's type and passes it to the public setter named "set" plus the
 * field name, ignoring case. The methods field carries the class's public methods from fromXML to
 * getSetterMethod. Checked reflection and parser failures are printed, and fromXML returns null if
 * no instance was made, or the partly filled instance.
 */
package com.accenture.securemessenger.datamodel;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {
    private Method[] methods;
    
    /**
     * Needs a public no-argument constructor. Every declared field, private ones too, needs a
     * setter taking the field's exact type; otherwise NoSuchMethodException stops the loop and
     * later fields stay unset.
     */
    public <T> T fromXML(String xmlStr, Class<T> classOfT) {
        T result = null;
        try{        
        	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
        	// never resolve external entities
        	docBuilder.setEntityResolver(new EntityResolver() {
        		@Override
        		public InputSource resolveEntity(String publicId, String systemId) {
        			return new InputSource(new StringReader(""));
        		}
        	});
        	Document doc = docBuilder.parse(new InputSource(new StringReader(xmlStr)));
        	
        	// Merges adjacent text nodes so getValue's first-child read gets the whole text.
        	doc.getDocumentElement().normalize();
        	result = classOfT.newInstance();
        	Field[] fields = classOfT.getDeclaredFields();
        	methods = classOfT.getMethods();
        	
        	for(Field field: fields){
        		
        		String varName = field.getName();
        		Method method = classOfT.getMethod(getSetterMethod(varName), field.getType());
        		Object val = getValue(doc.getDocumentElement(),field);
        		// Fields whose tag is absent or whose type is not handled keep the values the
        		// constructor gave them.
        		if(null != val){
        			method.invoke(result,getValue(doc.getDocumentElement(), field));
        		}
        		
        		
        	}
            
        
        }catch(InstantiationException e){
        	e.printStackTrace();
        
        }catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return result;
    }
    
    private Object getValue(Element doc,Field field){
    	Object val = null;
    	String tagname = field.getName();
    	 NodeList nodeEntry = doc.getElementsByTagName(tagname);
		 if(nodeEntry.getLength() == 0){ //field not mapped to response, return null
			 return val;
		 }
		 
		 Element element = (Element) nodeEntry.item(0);
		 NodeList nodeList = element.getChildNodes();
		 // Reads only the first child node. An empty element like <x/> has no child and reads as
		 // "".
		 String value = nodeList.getLength() == 0 ? "" : nodeList.item(0).getNodeValue();
		
    	// Number parse errors are not among fromXML's catches, so they reach the caller; an int
    	// field read from <count/> parses "" and throws.
    	if(field.getType() == Integer.class || field.getType() == int.class){
    		val = Integer.parseInt(value);
    	}
    	else if(field.getType() == Float.class || field.getType() == float.class){
    		val = Float.parseFloat(value);
    	}
    	else if(field.getType() == Double.class || field.getType() == double.class){
    		val = Double.parseDouble(value);
    	}
    	else if(field.getType() == Boolean.class || field.getType() == boolean.class){
    	
    		// Gives true only for "true" in any case; any other text, including empty, gives
    		// false.
    		val = Boolean.parseBoolean(value);
    	}
    	else if(field.getType() == String.class){
    		val = value;
    	}
    	// Types other than the listed numbers, boolean and String yield null, so their setter is
    	// skipped.
    	return val;
    }
    
    private String getSetterMethod(String var){
    	String result = null;
    	for(Method method:methods){
    		String methodName = method.getName();
    		// Field "messageID" matches setMessageID or setMessageId; the first match in
    		// getMethods order wins, and null comes back when none matches.
    		if(methodName.toLowerCase().equals("set"+var.toLowerCase())){
    			return methodName;
    		}
    	}
    	return result;
    }
    
   
}
