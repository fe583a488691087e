package com.mibevel.desktop.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Text utils
 * 
 */
public class TextUtils {

  /**
   * Extract the clean text, that can be used
   * @param text any text that needs to be sanitized
   * @return sanitized text
   */
  public static final String cleanText(String text){
    String ct = "";

    if(text != null){
      ct = StringEscapeUtils.escapeJava(text);
      ct = ct.replace("\\", "");
    }
    
    return ct;
  }

  /**
   * Prepare text to be json string compatible
   * 
   * @param text text to be jsonified
   * @return ready to use json string
   */
  public static final String jsonifyString(String text){
    String ct = "";

    if(text != null){
      ct = StringEscapeUtils.escapeJson(text);
    }
    
    return ct;
  }

  public static final String generateSKU(String text){
    // Throws on null. Example: "Red box, 5kg!" becomes "Red box 5kg" and then "RED-BOX-5KG".
    String ant = text.replaceAll("[^A-Za-z0-9 ]", "");
    ant = ant.trim().replaceAll(" +", "-"); // each run of spaces becomes a single dash
    ant = ant.toUpperCase();
    return ant;
  }
  
}
