/*
 * Keeps one library entry by id, with a full and a min copy of its code; the boolean flag picks
 * which copy getCode and setCode read or write.
 */
package com.torsania.khenshin.db;

public class JavascriptLibVersion {

    public String id;

    public String code;
    public String codeMin;

    public String getCode(boolean useMin){
        if(useMin){
            return codeMin;
        }
        return code;
    }
    public void setCode(String code, boolean useMin){
        if(useMin){
            this.codeMin = code;
        }
        else{
            this.code = code;
        }
    }

    public JavascriptLibVersion(String id){
        this.id= id;
    }

}
