/*
 * Maps lowercased "method:path" keys to RequestController instances. It resolves a request in
 * three steps: first the exact key, then each registered key used as a regular expression, then
 * the "default" entry. If none of these gives a controller, it throws InternalServiceException
 * with 500.
 */
package com.weltarix.lambda.common.controller;

import com.weltarix.lambda.common.exception.InternalServiceException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ControllerRegister {
    
    private HashMap<String, RequestController> controllers;
    private static final Logger logger = LogManager.getLogger(ControllerRegister.class);


    public ControllerRegister(){
        this.controllers = new HashMap<String, RequestController>();
    }


    public void register(String method, String path, RequestController rc) {

        // For example, "GET" with "/Orders/42" becomes "get:/orders/42"; the same lowercasing runs
        // at lookup, so the letter case of the method or path never matters.
        String key = (method + ":" + path).toLowerCase();
        logger.debug("key :" + key);

        this.controllers.put(key, rc);

    }

    public void registerDefault(RequestController rc){
        // Stored as a normal map entry, so in the regex scan it matches only a key that is
        // literally "default".
        this.controllers.put("default", rc);
    }

    public RequestController getController(String method, String path) throws InternalServiceException{

        String key = (method + ":" + path).toLowerCase();
        logger.debug("key :" + key);
        RequestController controller = this.controllers.get(key);
        if(controller == null){
            logger.debug("exact controller not found :" + controller);
        }

        if(controller == null){
            // registered keys may be regular expressions
            logger.debug("exact controller not found, looking for regex.");
            // Every stored key is compiled as a pattern, and HashMap order is not fixed, so if
            // several patterns match, which one wins is not predictable. For example, a registered
            // "get:/orders/.*" matches "get:/orders/42".
            Iterator<String> it = controllers.keySet().iterator();
            while(it.hasNext()){
                String name = it.next();
                if (Pattern.matches(name, key)){
                    controller = controllers.get(name);
                    logger.debug("controller found with regex match name: {} with key: {}:",name, key);
                    break;
                }
            }
        }

        if(controller == null){
            controller = this.controllers.get("default");
            logger.debug("getting default controller :" + controller);
        }

        if(controller == null) {
            // Reached only when nothing matched and no default was registered.
            throw new InternalServiceException("invalid controller for method:" + method + " path:" + path, 500);
        }

        return controller;
    }
    
}
