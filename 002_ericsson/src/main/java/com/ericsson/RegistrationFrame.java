/*
 * A window that shows a two-dimensional array of strings as a read-only table under the given
 * column headers.
 */
package com.ericsson;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableModel;

public class RegistrationFrame extends JFrame{
    
    private DefaultTableModel tableModel = new MyDefaultTableModel();
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable1;
    
    /** Creates new form RegistrationFrame */
    public RegistrationFrame( String[][] regTab, String[] column) {
        // Filled before initComponents so the table is created with its rows and columns already
        // in the model. Each inner array of regTab is one row, matched to the headers in column.
        tableModel.setDataVector(regTab, column);
        initComponents();
    }
    
    class MyDefaultTableModel extends DefaultTableModel{

        public MyDefaultTableModel() {
        }
        
        @Override
        public boolean isCellEditable(int row, int col) {
            // Every cell is read-only, so the table can be viewed and selected but not edited.
            return false;
        }
        
    }
    
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Registrace vstupenek provedené uživatelem");
        jScrollPane1.setMinimumSize(new java.awt.Dimension(400, 28));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(700, 700));
        jTable1.setModel(tableModel);
        jScrollPane1.setViewportView(jTable1);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pack();
        // </editor-fold>//GEN-END:initComponents
    }
    
}
