/*
 * Stand-in for the host platform's page form bean (bap.core), which is not part of this plug-in.
 * Holds only the member the plug-in names: searchCondition, a JSON array of
 * {"searchPro": property, "searchVal": value}.
 */
package bap.core.formbean;

public class Page {

    private String searchCondition;

    public String getSearchCondition() {
        return searchCondition;
    }

    public void setSearchCondition(String searchCondition) {
        this.searchCondition = searchCondition;
    }
}
