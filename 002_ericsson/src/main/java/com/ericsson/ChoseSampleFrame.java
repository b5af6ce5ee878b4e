/*
 * A modal dialog that fetches the list of samples from the server through HttpProcess and shows
 * one entry per name. Pressing the button passes the selected name to
 * TicketsControlGUI.setTextSample and then closes the dialog. If the fetch fails, the list stays
 * empty and an error box is shown.
 */
package com.ericsson;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;

public class ChoseSampleFrame extends javax.swing.JDialog {

    /**
     * Created with the field, before the constructor body runs, so initComponents can build jList1
     * directly on this model.
     */
    private DefaultListModel listModel = new DefaultListModel();
    private HttpProcess samples = null;
    private javax.swing.JButton jButton1;
    private javax.swing.JList jList1;
    private javax.swing.JScrollPane jScrollPane1;

    /** Creates new form ChoseSampleFrame */
    public ChoseSampleFrame() {
        initComponents();
        setModal(true);
        // Must come after initComponents, because it selects a row in jList1, which is null until
        // then.
        showSmaples();
    }
    
    /**
     * The server replies with names joined by ":::" plus a trailing separator. String.split drops
     * the trailing empty piece, so "a.3gp:::b.3gp:::" gives two entries, while an empty reply
     * gives one blank entry.
     */
    private void showSmaples(){
        try {
            samples = new HttpProcess();
            String list = samples.showSmaples();
            // Clearing first keeps a repeated load from appending duplicates.
            listModel.removeAllElements();
            String[] listSplit = list.split(":::");
            for(int i=0;i<listSplit.length;i++){
                listModel.addElement(listSplit[i]);
            }
            // Preselects the first row so the button has a value even if the user clicks nothing;
            // with an empty model nothing gets selected.
            jList1.setSelectedIndex(0);
        } catch (Exception e) {
            e.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(this, "Nepodařilo se načíst seznam ukázek.", getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList(listModel);
        jButton1 = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Výběr ukázky");
        setResizable(false);
        jScrollPane1.setViewportView(jList1);

        jButton1.setText("Vybrat");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(80, 80, 80)
                        .addComponent(jButton1)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jButton1)
                .addContainerGap())
        );
        pack();
        // </editor-fold>//GEN-END:initComponents
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Null when no row is selected, in which case the dialog just closes and the sample is
        // left unchanged.
        String text = (String)jList1.getSelectedValue();
        if (text != null) {
            TicketsControlGUI.setTextSample(text);
        }
        // Closes in both cases, matching the DISPOSE_ON_CLOSE behaviour of the window's close
        // button.
        dispose();
    }//GEN-LAST:event_jButton1ActionPerformed

}
