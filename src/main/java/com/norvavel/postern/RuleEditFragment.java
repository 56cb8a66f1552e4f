/*
 * Shows one rule group in a form, or an empty form for a new group, and keeps the proxy spinner's
 * list matched to the chosen action. On save the form becomes a RuleGroup whose serialized bytes
 * go to the native rulemod or ruleadd; the configuration is then saved and the rule list opened.
 * Delete asks for confirmation and goes through RuleFragment.ruledel. fillProxyList and saveRule
 * find their views through fragmentRootView, so they work only after onCreateView has set it.
 */
package com.norvavel.postern;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Adds, changes or deletes one rule group. RULE_EDIT_S_NEW adds the new group after the group
 * whose id getRuleEditID() gives (-1 for first); RULE_EDIT_S_EDIT puts it in place of the group
 * getCurrEditRule() with that id.
 */
public class RuleEditFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rule_edit, container, false);
        // Set before fillProxyList is called below, because that method finds the proxy spinner
        // through this field.
        fragmentRootView = rootView;

        final PosternApp app = (PosternApp) getActivity().getApplicationContext();
        // rg is null outside edit state, which leaves both spinners on their first entries, the
        // target field empty and delete disabled.
        final RuleGroup rg = app.getRuleEditState() == PosternApp.RULE_EDIT_S_EDIT ? app.getCurrEditRule() : null;

        Spinner typeSpinner = (Spinner) rootView.findViewById(R.id.rule_type_spinner);
        EditText targetEdit = (EditText) rootView.findViewById(R.id.target_edit);
        Spinner actionSpinner = (Spinner) rootView.findViewById(R.id.rule_action_spinner);
        Button saveButton = (Button) rootView.findViewById(R.id.save_rule);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_rule);
        Button delButton = (Button) rootView.findViewById(R.id.delete_rule);

        if (rg != null) {
            // Each rule's text goes on its own line, and saveRule splits on those lines again, so
            // one line stays one rule. With two rules the string ends in a newline, which the trim
            // below drops.
            String targets = "";
            for (int i = 0; i < rg.getRuleCount(); i++) {
                targets += rg.getRule(i).toString() + "\n";
            }
            // The spinner positions are the type and action codes themselves; saveRule reads them
            // back the same way, so the entry order in both spinners must match those codes.
            typeSpinner.setSelection(rg.getType());
            targetEdit.setText(targets.trim());
            actionSpinner.setSelection(rg.getAction());
        }
        delButton.setEnabled(rg != null);
        // Filled once for the action shown now, so the list is right before any selection event;
        // after that the listener refills it on each change.
        fillProxyList(actionSpinner.getSelectedItemPosition(), rg);

        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                fillProxyList(position, rg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRule(app);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the engine and the saved configuration as they were.
                PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_LIST);
            }
        });

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.del_rule_confirm)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by the edited id; the configuration is saved only after
                                // the deletion, so the file includes it.
                                RuleFragment.ruledel(app.getRuleEditID());
                                app.saveConfiguration();
                                PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_LIST);
                            }
                        })
                        .setNegativeButton(R.string.confirm_no, null)
                        .show();
            }
        });

        return rootView;
    }

    /**
     * Actions 2, 3 and 5 choose a proxy chain, TARGET_RULE_PROXY_GROUP a proxy group, and the others
     * none, so the list is then empty and disabled. The edited group's name is chosen when listed.
     */
    private void fillProxyList(int action, RuleGroup rg) {
        Spinner proxySpinner = (Spinner) fragmentRootView.findViewById(R.id.proxy_list_spinner);
        // A new adapter on every call drops the earlier selection, so the edited group's name is
        // picked again further down.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (ProxyGroup.needProxy(action)) {
            ProxyChainManager pcm = ProxyChainManager.getProxyChainManager();
            for (int i = 0; i < pcm.getProxyChainCount(); i++) {
                adapter.add(pcm.getProxyChain(i).getName());
            }
        } else if (action == RuleGroup.TARGET_RULE_PROXY_GROUP) {
            ProxyGroupManager pgm = ProxyGroupManager.getProxyGroupManager();
            for (int i = 0; i < pgm.getProxyGroupCount(); i++) {
                adapter.add(pgm.getProxyGroup(i).getPgname());
            }
        }

        proxySpinner.setAdapter(adapter);
        // A disabled spinner here has an empty adapter, so getSelectedItem returns null for it.
        proxySpinner.setEnabled(ProxyGroup.needProxy(action) || action == RuleGroup.TARGET_RULE_PROXY_GROUP);
        // getPosition gives -1 when the stored name is not in this list, for example after
        // switching between chain and group actions; the spinner then stays on its first entry.
        if (rg != null && adapter.getPosition(rg.getPcpgname()) >= 0) {
            proxySpinner.setSelection(adapter.getPosition(rg.getPcpgname()));
        }
    }

    /**
     * Builds the group from the page; the first target the type refuses, a missing target or a
     * missing chain or group shows its warning and nothing is saved.
     */
    private void saveRule(PosternApp app) {
        Spinner typeSpinner = (Spinner) fragmentRootView.findViewById(R.id.rule_type_spinner);
        EditText targetEdit = (EditText) fragmentRootView.findViewById(R.id.target_edit);
        Spinner actionSpinner = (Spinner) fragmentRootView.findViewById(R.id.rule_action_spinner);
        Spinner proxySpinner = (Spinner) fragmentRootView.findViewById(R.id.proxy_list_spinner);

        // Spinner positions are read as the type and action codes, matching what onCreateView
        // selected.
        int type = typeSpinner.getSelectedItemPosition();
        int action = actionSpinner.getSelectedItemPosition();
        RuleGroup rg = new RuleGroup();
        rg.setType(type);
        rg.setAction(action);

        // The default rule matches everything and takes no target.
        String[] targets = type == Rule.RULE_TYPE_DEFAULT ? new String[] {"*"} :
                targetEdit.getText().toString().trim().split("\\s*\n\\s*");
        for (String target : targets) {
            if (target.isEmpty()) {
                continue;
            }
            Rule r;
            // A NumberFormatException while parsing a target counts as a refused target, the same
            // as a null result.
            try {
                r = Rule.buildRuleFromString(type, target);
            } catch (NumberFormatException e) {
                r = null;
            }
            if (r == null) {
                showWarning(R.string.rule_warning);
                return;
            }
            rg.addRule(r);
        }
        // Zero rules remain only when every line was blank.
        if (rg.getRuleCount() == 0) {
            showWarning(R.string.rule_warning2);
            return;
        }

        // Uses the same test as the spinner's enabled state; a null selection means no chain or
        // group exists to choose.
        if (ProxyGroup.needProxy(action) || action == RuleGroup.TARGET_RULE_PROXY_GROUP) {
            if (proxySpinner.getSelectedItem() == null) {
                showWarning(action == RuleGroup.TARGET_RULE_PROXY_GROUP ? R.string.rule_warning4 : R.string.rule_warning3);
                return;
            }
            // The group keeps the chosen name, not its position in the list.
            rg.setPcpgname((String) proxySpinner.getSelectedItem());
        }

        // The edit state is read again at save time rather than kept from onCreateView.
        if (app.getRuleEditState() == PosternApp.RULE_EDIT_S_EDIT) {
            rulemod(app.getRuleEditID(), rg.serialize());
        } else {
            ruleadd(app.getRuleEditID(), rg.serialize());
        }
        // Saved after the native change so the file includes the new or changed group.
        app.saveConfiguration();

        PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_LIST);
    }

    private void showWarning(int stringId) {
        Toast.makeText(getActivity(), getActivity().getResources().getString(stringId), Toast.LENGTH_LONG).show();
    }

    /**
     * Native methods that take an id and the serialized group bytes.
     */
    private native int ruleadd(int prevRuleId, byte[] group);
    private native int rulemod(int ruleId, byte[] group);

    /**
     * Null until onCreateView runs.
     */
    private View fragmentRootView;
}
