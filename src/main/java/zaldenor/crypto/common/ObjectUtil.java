/*
 * Copies values between a bean and a map by reflection. objectToMap reads each field declared by
 * the object's runtime class into a map keyed by field name. mapToObject calls each declared
 * method whose name is the setter name for a map key. Superclass members are skipped, and
 * per-entry failures are printed and ignored.
 */
package zaldenor.crypto.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ObjectUtil {

    public static Map objectToMap(Object object) {
        Map<String, Object> map = new HashMap<String, Object>();
        Field[] declaredFields = object.getClass().getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i++) {
            declaredFields[i].setAccessible(true);
            try {
                map.put(declaredFields[i].getName(), declaredFields[i].get(object));
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        return map;
    }

    public static Object mapToObject(Map<String, Object> map, Object object) {
        String setterPrefix = "set";

        for (String key : map.keySet()) {
            // Key "userNm" gives setUserNm; an empty key throws StringIndexOutOfBoundsException
            // here, outside the try.
            String setterName = setterPrefix + key.substring(0,1).toUpperCase() + key.substring(1);
            Method[] methods = object.getClass().getDeclaredMethods();

            for(int i=0;i<methods.length;i++) {
                if(setterName.equals(methods[i].getName())) {
                    try {
                        methods[i].invoke(object,map.get(key));
                    } catch (Exception e){
                        System.out.println(e.getMessage());
                    }
                }
            }


        }

        return object;
    }
}
