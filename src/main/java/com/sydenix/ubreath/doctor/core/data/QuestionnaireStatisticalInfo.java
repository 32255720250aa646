/*
 * Per-template counts of answered and unanswered questionnaires, held under an id and a name. It
 * only stores values set from outside and derives nothing, so the two counts are not checked
 * against each other or for negatives.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 问卷模板信息
 *
 */
public class QuestionnaireStatisticalInfo {
    private String id;
    private String name;
    private int writeNumber;//已答卷数量
    private int unWriteNumber;//未答卷数量

    public QuestionnaireStatisticalInfo(String id){
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWriteNumber(int writeNumber) {
        this.writeNumber = writeNumber;
    }

    public void setUnWriteNumber(int unWriteNumber) {
        this.unWriteNumber = unWriteNumber;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWriteNumber() {
        return writeNumber;
    }

    public int getUnWriteNumber() {
        return unWriteNumber;
    }
}
