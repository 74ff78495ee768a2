/*
 * Builds a banking column's settings from its XML element: maxItems, the notEditable flag, and
 * uniqueness references expanded by addUniqueInside.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class BankingColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Each entry becomes a category/item pair inside the uniqueInside setting.
     */
    @ElementList(name = "uniqueInsideList", entry = "reference", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    public BankingColumnType() {
        super("banking");
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        // The map always holds exactly three keys. An empty element yields {maxItems=null,
        // notEditable=false, uniqueInside=null}.
        Map<String, Object> map = new HashMap<>();

        map.put("maxItems", getMaxItems());
        map.put("notEditable", isNotEditable());
        addUniqueInside(map, getUniqueInsideList());

        return map;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    /**
     * Null counts as false, so only an explicit true is reported.
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }
}
