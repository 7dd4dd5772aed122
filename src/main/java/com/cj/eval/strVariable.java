package com.cj.eval;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

// For any changes made here, remember to change the TLD (tag descriptor)
          
public class strVariable extends TagExtraInfo {
    
    // Make the Id a String by default
    public VariableInfo[] getVariableInfo(TagData tgData) {
      // if an ID is not specified, then just return
      String varName = tgData.getAttributeString("id");
      if (varName == null) return null;
      
      VariableInfo varinfo = new VariableInfo(varName,"java.lang.String",
             true, VariableInfo.AT_END);

      VariableInfo vinfoarray[] = {varinfo};
      return vinfoarray;
    }    
}
