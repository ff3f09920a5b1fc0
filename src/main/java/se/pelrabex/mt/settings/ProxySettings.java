/*
 * Provides the proxy settings page: a use-proxy checkbox and fields for host, port, user, password
 * and non-proxy hosts. The constructor builds the widgets with every field disabled and adds a
 * listener that enables them together with the checkbox. load replaces the placeholder texts with
 * bundle strings, fills the values from ApplicationProfileDudemeister and marks the panel loaded.
 * save writes all six values back unconditionally.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class ProxySettings extends SettingsPanel {

    /**
     * Shared bundle supplying the labels, the description and the button action's name.
     */
    private static final java.util.ResourceBundle langBundle = Babel.getInstance().
            getLanguageBundle();
    /**
     * Remains false until load finishes; isLoaded reports it.
     */
    private boolean loaded;
    // Variables declaration - do not modify
    private JCheckBox cbUseProxy;
    private JLabel lblHost;
    private JLabel lblNonProxyDescription;
    private JLabel lblNonProxyHosts;
    private JLabel lblPassword;
    private JLabel lblPort;
    private JLabel lblUser;
    private JTextField tfHost;
    private JTextField tfNonProxyHosts;
    private JPasswordField tfPassword;
    private JTextField tfPort;
    private JTextField tfUser;

    // End of variables declaration
    /**
     * Creates new form ProxySettings
     */
    public ProxySettings(ApplicationSettingsDialog parent) {
        super(parent);
        loaded = false;
        initComponents();

        // Added after initComponents, so the fields start disabled. When load selects the box, the
        // resulting SELECTED event enables all five fields. An unselected profile value causes no
        // state change, so they stay disabled.
        cbUseProxy.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                tfHost.setEnabled(selected);
                tfPort.setEnabled(selected);
                tfUser.setEnabled(selected);
                tfPassword.setEnabled(selected);
                tfNonProxyHosts.setEnabled(selected);
            }
        });
    }

    @Override
    public void activate() {
        // Defers to the inherited loadCompleted; nothing is read here.
        loadCompleted();
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void load() {

        // Every label is set here, overwriting the English placeholders from initComponents.
        cbUseProxy.setText(langBundle.getString("ProxySettings.useProxy"));
        // Setting the box before the fields is harmless: the listener changes only enablement, not
        // text.
        cbUseProxy.setSelected(ApplicationProfileDudemeister.instance().isProxyEnabled());

        lblHost.setText(langBundle.getString("ProxySettings.host"));
        String host = ApplicationProfileDudemeister.instance().getProxyHost();
        // A null stored value becomes an empty field; the same pattern applies to each value
        // below.
        tfHost.setText(host == null ? "" : host);
        lblPort.setText(langBundle.getString("ProxySettings.port"));
        String port = ApplicationProfileDudemeister.instance().getProxyPort();
        tfPort.setText(port == null ? "" : port);
        lblUser.setText(langBundle.getString("ProxySettings.user"));
        String user = ApplicationProfileDudemeister.instance().getProxyUser();
        tfUser.setText(user == null ? "" : user);
        lblPassword.setText(langBundle.getString("ProxySettings.password"));
        String password = ApplicationProfileDudemeister.instance().getProxyPassword();
        tfPassword.setText(password == null ? "" : password);
        lblNonProxyHosts.setText(langBundle.getString("ProxySettings.nonProxyHosts"));
        String nonProxyHosts = ApplicationProfileDudemeister.instance().getNonProxyHosts();
        tfNonProxyHosts.setText(nonProxyHosts == null ? "" : nonProxyHosts);

        lblNonProxyDescription.setText(langBundle.getString("ProxySettings.nonProxyDescription"));
        // Grey, centred text marks the description as a hint under the non-proxy hosts field.
        lblNonProxyDescription.setForeground(Color.GRAY);
        lblNonProxyDescription.setHorizontalAlignment(SwingConstants.CENTER);

        loaded = true;
    }

    @Override
    public void save() {

    	// Values are written whether or not the proxy is enabled, so host and credentials persist
    	// while it is switched off.
    	ApplicationProfileDudemeister.instance().setProxyEnabled(cbUseProxy.isSelected());
        ApplicationProfileDudemeister.instance().setProxyHost(tfHost.getText());
        ApplicationProfileDudemeister.instance().setProxyPort(tfPort.getText());
        ApplicationProfileDudemeister.instance().setProxyUser(tfUser.getText());
        // getPassword returns a char array, which is turned into a String for the profile.
        ApplicationProfileDudemeister.instance().setProxyPassword(new String(tfPassword.getPassword()));
        ApplicationProfileDudemeister.instance().setNonProxyHosts(tfNonProxyHosts.getText());
    }

    @Override
    public void initButtonAction(Action aAction) {
        // Only the name and icon are set for the button action, with no tooltip.
        aAction.putValue(Action.NAME, langBundle.getString("ProxySettings.title"));
        aAction.putValue("iconName", "server_network.png");
    }

    /**
     * Builds the widgets with English placeholder texts and disabled fields; load must run to show
     * real values.
     */
    private void initComponents() {
        cbUseProxy = new JCheckBox();
        lblUser = new JLabel();
        tfUser = new JTextField();
        tfPassword = new JPasswordField();
        lblPassword = new JLabel();
        lblHost = new JLabel();
        lblPort = new JLabel();
        lblNonProxyHosts = new JLabel();
        tfHost = new JTextField();
        tfPort = new JTextField();
        tfNonProxyHosts = new JTextField();
        lblNonProxyDescription = new JLabel();

        cbUseProxy.setText("Use proxy");

        lblUser.setText("Username:");

        // Every input field starts disabled and is enabled only by the checkbox listener.
        tfUser.setEnabled(false);

        tfPassword.setText("jPasswordField1");
        tfPassword.setEnabled(false);

        lblPassword.setText("Password:");

        lblHost.setText("Host:");

        lblPort.setText("Port:");

        lblNonProxyHosts.setText("Non-proxy hosts:");

        tfHost.setEnabled(false);

        tfPort.setEnabled(false);

        tfNonProxyHosts.setEnabled(false);

        lblNonProxyDescription.setText("jLabel1");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The checkbox sits at the top left. Below it, after a 34-pixel indent, the labels form
        // one column and the fields a second, non-resizable column, with the description in the
        // field column.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbUseProxy))
                .addGroup(layout.createSequentialGroup()
                .addGap(34, 34, 34)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblHost, GroupLayout.Alignment.TRAILING)
                .addComponent(lblPort, GroupLayout.Alignment.TRAILING)
                .addComponent(lblUser, GroupLayout.Alignment.TRAILING)
                .addComponent(lblPassword, GroupLayout.Alignment.TRAILING)
                .addComponent(lblNonProxyHosts, GroupLayout.Alignment.TRAILING))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(tfUser)
                .addComponent(tfPassword, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
                .addComponent(tfPort)
                .addComponent(tfNonProxyHosts)
                .addComponent(tfHost, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
                .addComponent(lblNonProxyDescription, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap(77, Short.MAX_VALUE))
                );

        // The labels share one width, so their trailing edges line up.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{lblHost, lblNonProxyHosts, lblPassword, lblPort, lblUser});

        // All fields get the same width, so the port field is as wide as the host field.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{tfHost, tfNonProxyHosts, tfPassword, tfPort, tfUser});

        // Each label sits on the baseline of its field in successive rows, followed by the
        // description and a flexible bottom gap.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbUseProxy)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblHost)
                .addComponent(tfHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblPort)
                .addComponent(tfPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblUser)
                .addComponent(tfUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblPassword)
                .addComponent(tfPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblNonProxyHosts)
                .addComponent(tfNonProxyHosts, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblNonProxyDescription)
                .addContainerGap(86, Short.MAX_VALUE))
                );
    }
}
