/*
 * Maps header names to lists of values, filled either through add and set or in bulk from a map
 * such as a connection's header fields through HeadersBuilder. getValue flattens one name's values
 * into a single string, which HttpRequest sends as the request property for each header.
 */
package com.ralsatec.global.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpHeaders {
    private HashMap<String,List<String>> headers;

    HttpHeaders(HeadersBuilder builder){
        headers=builder.headers;
    }

    /**
     * Appends to the key's existing list, or starts a new list if there is none; set instead
     * discards earlier values and keeps only the new one.
     */
    public void add(String key,String value){
        List<String> listItems=null;
        if(headers.containsKey(key)){
            listItems=headers.get(key);
        }
        if(listItems==null){
            listItems=new ArrayList<>();
        }
        listItems.add(value);
        headers.put(key,listItems);
    }

    public void set(String key, String value){
        List<String> listItems=new ArrayList<>();
        listItems.add(value);
        headers.put(key,listItems);
    }

    /**
     * Joins the values in list order with ";", so ["a","b"] gives "a;b". A missing key, a null map
     * or a null list gives "".
     */
    public String getValue(String key){
        StringBuilder sb=new StringBuilder();
        if(headers!=null&&headers.containsKey(key)){
            if(headers.get(key)!=null){
                for(int i=0,len=headers.get(key).size();i<len;i++){
                    sb.append(headers.get(key).get(i));
                    if(i<headers.get(key).size()-1){
                        sb.append(";");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the live map, so changes made through it show up in this object and in anything that
     * reads it later.
     */
    public HashMap<String,List<String>> getHeaders(){
        return headers;
    }

    public static class HeadersBuilder{
        HashMap<String,List<String>> headers;

        public HeadersBuilder(){
            headers=new HashMap<>();
        }

        public HeadersBuilder addAll(Map<String,List<String>> httpHeaders){
            Set<String> keys=httpHeaders.keySet();
            for(String key:keys){
                headers.put(key,httpHeaders.get(key));
            }
            return this;
        }

        public HttpHeaders build(){
            return new HttpHeaders(this);
        }
    }
}
