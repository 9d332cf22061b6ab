/*
 * Package-private holder of five double and five string fields, with no behaviour.
 */
package com.zaldedor.fphiselphidwidgetcore;

class ScoreRecord {
    double x;
    double y;
    double confidence;
    double width;
    double height;
    String label;
    String name;
    String code;
    String content;
    String attributeName;
}
