/*
 * Declares, for a tag given an id, a newly created String scripting variable of that name, visible
 * after the end tag.
 */
package com.cj.ufeed;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo {

    public VariableInfo[] getVariableInfo(TagData data){
        String id = (String) data.getAttribute("id");
        if (id==null) return null; // not very useful but allowed
        return new VariableInfo[]{ new VariableInfo(id,"java.lang.String",true,VariableInfo.AT_END) };
    }
}
