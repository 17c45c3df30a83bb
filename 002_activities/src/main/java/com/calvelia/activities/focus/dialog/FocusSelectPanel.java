package com.calvelia.activities.focus.dialog;

import com.calvelia.activities.absence.AbsenceDialog;
import com.calvelia.activities.model.Focus;
import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.widgets.IconButton;
import com.calvelia.activities.widgets.LabeledField;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.widgets.SecondaryButton;
import com.calvelia.activities.widgets.SegmentedControl;
import com.calvelia.activities.widgets.TableScrollPane;
import com.calvelia.activities.widgets.Theme;
import com.calvelia.activities.service.FocusService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Painel de seleção de foco. Permite buscar e
 * selecionar subfocos usados anteriormente ou todos os disponíveis.
 */
public class FocusSelectPanel extends JPanel {

    /** Largura do painel, respeitando escala de UI. */
    private static final int WIDTH = UiScale.scale(505);

    /** Controle segmentado para alternar entre "últimos usados" e "todos". */
    private final SegmentedControl buttonGroup;
    /** Painel de barra de rolagem que envolve a tabela de focos. */
    private final JScrollPane scrollpane;
    /** Tabela que exibe os focos e subfocos disponíveis. */
    private final JTable table;
    /** Label exibido quando não há resultados. */
    private final JLabel hint;
    /** Renderizador reutilizável para exibição de linhas de foco. */
    private final FocusPanel FOCUS_RENDER = new FocusPanel(WIDTH);
    /** Label exibida na linha final quando o limite de resultados é atingido. */
    private final static JLabel EMPTY_FOCUS_LABEL = createLoadMoreHint();
    /** Renderizador reutilizável para exibição de linhas de subfoco. */
    private final SubFocusPanel SUBFOCUS_RENDER = new SubFocusPanel(WIDTH, false);
    /** Timer de atraso para evitar busca imediata ao digitar. */
    private final Timer searchDelay;
    /** Campo de texto para consulta de busca. */
    private final JTextField searchQuery;
    /** Última string de busca utilizada, para detectar mudanças. */
    private String lastSearch = null;
    /** Último índice de filtro (0 = últimos usados, 1 = todos). */
    private int lastIndex = 0;
    /** Indica se a busca deve ser forçada a repopular a tabela. */
    private boolean forceSearch = false;
    /** Timer para habilitar botão de refresh após um tempo. */
    private final Timer refreshTimer;
    /** Serviço singleton de gerenciamento de focos. */
    private final FocusService focusService = FocusService.getInstance();
    /** Timer para repintar a tabela periodicamente. */
    private final Timer repaintTimer;

    /**
     * Cria o painel de seleção de foco.
     *
     * @param dialog               dialog pai que contém este painel (pode ser null)
     * @param selectFocusCallback  callback chamado com o subfoco selecionado, ou null para nenhuma seleção
     */
    @SuppressWarnings("serial")
    public FocusSelectPanel(AbsenceDialog dialog, Consumer<SubFocus> selectFocusCallback) {
        // Null layout: every child is placed with setBounds from this panel's size.
        super(null);// NOSONAR

        setBackground(Color.WHITE);
        setOpaque(true);
        // Later bounds read getWidth() and getHeight(), so this must run first.
        setBounds(0, UiScale.scale(25), WIDTH, UiScale.scale(560));

        final var label = new JLabel("<html><body style='text-align:center;'>"
                + TextUtils.getMessage("focusSelectPanel.title") + "</body><html>");
        label.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(18f)));
        label.setForeground(Theme.getCurrent().getForeground());
        label.setSize(label.getPreferredSize());
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBounds(UiScale.scale(29), UiScale.scale(5),
                getWidth() - UiScale.scale(58), label.getHeight());
        add(label);

        // Botão de refresh
        final PrimaryButton[] refreshActionRef = new PrimaryButton[1];
        final PrimaryButton refreshButton = refreshActionRef[0] = new PrimaryButton(new AbstractAction("Atualizar", FocusIcons.syncIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stays disabled until refreshTimer sees the last sync more than 30 s in the past.
                refreshActionRef[0].setEnabled(false);
                focusService.requestSync();
            }
        });
        refreshButton.setDisabledIcon(FocusIcons.tagIcon);
        refreshButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        refreshButton.setFont(refreshButton.getFont().deriveFont(14f));
        // Enabled only if the last sync is more than 30 s old.
        refreshButton.setEnabled(focusService.getLastSyncTime() + 30 * 1000 < System.currentTimeMillis());
        refreshButton.setBounds(getWidth() - UiScale.scale(120),
                UiScale.scale(2), UiScale.scale(110), UiScale.scale(30));
        add(refreshButton);
        // Polls every 5 s after a first delay of 20 s. It repeats until removeNotify stops it.
        refreshTimer = new Timer(5 * 1000, e -> {
            if (focusService.getLastSyncTime() + 30 * 1000 < System.currentTimeMillis()) {
                refreshButton.setEnabled(true);
            }
        });
        refreshTimer.setInitialDelay(20 * 1000);
        refreshTimer.setCoalesce(false);
        refreshTimer.setRepeats(true);
        refreshTimer.start();

        // Controle segmentado: últimos usados / todos
        buttonGroup = new SegmentedControl(new AbstractAction(TextUtils.getMessage("focusSelect.last-used")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showLastUsed();
                // Deferred so the search field gets focus back after the segment click has been
                // handled.
                SwingUtilities.invokeLater(searchQuery::requestFocusInWindow);
            }
        });
        buttonGroup.addAction(new AbstractAction(TextUtils.getMessage("focusSelect.all")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAll();
                SwingUtilities.invokeLater(searchQuery::requestFocusInWindow);
            }
        });
        buttonGroup.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
        buttonGroup.setBounds(UiScale.scale(80),
                label.getY() + label.getHeight() + UiScale.scale(15),
                getWidth() - UiScale.scale(160), (int) buttonGroup.getPreferredSize().getHeight());
        add(buttonGroup);

        // Campo de busca
        searchQuery = new JTextField();
        searchQuery.setBorder(BorderFactory.createEmptyBorder());
        final var searchPanel = new JPanel(new BorderLayout());
        searchPanel.setOpaque(false);
        searchPanel.add(searchQuery, BorderLayout.CENTER);
        final var clearButton = new IconButton(new IconResource("/times16@2x.png"));
        clearButton.setFocusable(false);
        clearButton.addActionListener(e -> {
            // setText("") also restarts searchDelay. That later load finds the same query and tab
            // and returns early.
            searchQuery.setText("");
            if (buttonGroup.getSelectedIndex() == 0) {
                // Passes false so an empty last-used list shows the hint instead of switching
                // tabs.
                loadLastUsed(false);
            } else {
                showAll();
            }
        });
        JPanel clearPanel = new JPanel(new BorderLayout());
        clearPanel.setOpaque(false);
        clearPanel.add(clearButton, BorderLayout.CENTER);
        var spacer = new JComponent() {};
        spacer.setPreferredSize(new Dimension(UiScale.scale(20), UiScale.scale(5)));
        clearPanel.add(spacer, BorderLayout.NORTH);
        searchPanel.add(clearPanel, BorderLayout.EAST);
        final var searchField = new LabeledField("focusSelect.search-query",
                new IconResource("/search20@2x.png"), searchPanel);
        searchQuery.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                searchField.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                searchField.repaint();
            }
        });
        searchQuery.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
        searchField.setBounds(UiScale.scale(20),
                buttonGroup.getY() + buttonGroup.getHeight() - UiScale.scale(5),
                getWidth() - UiScale.scale(40), UiScale.scale(58));
        add(searchField);
        UiScale.createPlaceholderLabel(searchQuery, TextUtils.getMessage("focusSelect.search-query.hint"))
                .setVerticalAlignment(SwingConstants.CENTER);
        SwingUtilities.invokeLater(searchQuery::requestFocusInWindow);
        // restart() on each edit means the search runs 500 ms after the last keystroke.
        searchDelay = new Timer(500, e -> {
            if (buttonGroup.getSelectedIndex() == 0)
                loadLastUsed(false);
            else
                showAll();
        });
        searchDelay.setCoalesce(false);
        searchDelay.setRepeats(false);
        searchQuery.getDocument().addDocumentListener((SimpleDocumentListener) e -> searchDelay.restart());

        // Tabela de focos/subfocos
        table = new JTable() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table.setRowSelectionAllowed(true);
        table.setBorder(BorderFactory.createEmptyBorder());
        table.setCellSelectionEnabled(false);
        table.setTableHeader(null);
        table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The same renderer instances are reused for every cell and refilled before being
        // returned. Any value that is not a Focus is cast to SubFocus, since the model holds
        // nothing else.
        table.setDefaultRenderer(Object.class, (table, value, isSelected, hasFocus, row, column) -> {
            if (value instanceof Focus) {
                var focus = ((Focus) value);
                if (focus.getId() != null) {
                    FOCUS_RENDER.updateFocus(focus);
                    return FOCUS_RENDER;
                } else {
                    return EMPTY_FOCUS_LABEL;
                }
            } else {
                // The highlight follows the table's selected row rather than the isSelected
                // argument.
                SUBFOCUS_RENDER.updateSubFocus((SubFocus) value, this.table.getSelectedRow() == row);
                return SUBFOCUS_RENDER;
            }
        });
        scrollpane = new TableScrollPane(table, 20,// NOSONAR
                31);
        scrollpane.setBorder(BorderFactory.createEmptyBorder());
        JPanel tablePanel = new JPanel(null);
        tablePanel.setOpaque(false);
        tablePanel.setBackground(Color.WHITE);
        // The table area ends 105 px above the bottom. The button panel starts 95 px above it.
        int y = searchField.getY() + searchField.getHeight() + UiScale.scale(7);
        tablePanel.setBounds(0, y,
                getWidth(),
                getHeight() - UiScale.scale(105) - y);
        tablePanel.setBorder(BorderFactory.createEmptyBorder(0, UiScale.scale(15),
                0, UiScale.scale(15)));
        hint = new JLabel("", SwingConstants.CENTER);
        hint.setFont(UiScale.defaultFont.deriveFont(14f));
        hint.setBounds(0, UiScale.scale(120), tablePanel.getWidth(), UiScale.scale(30));
        // Added before the scroll pane, so it has the lower index and paints above it.
        tablePanel.add(hint);
        tablePanel.add(scrollpane);
        scrollpane.setSize(tablePanel.getWidth(), tablePanel.getHeight());
        add(tablePanel);

        // Botões de ação
        JPanel buttonPanel = new JPanel(new GridLayout(1, 3, UiScale.scale(5), UiScale.scale(5)));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, UiScale.scale(15),
                UiScale.scale(10), UiScale.scale(15)));
        if (dialog != null) {
            buttonPanel.add(new SecondaryButton(new AbstractAction(TextUtils.getMessage("focusSelectPanel.cancel")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.remove(FocusSelectPanel.this);
                    // Makes every content-pane component visible again after this panel is
                    // removed.
                    Component[] arrayOfComponent = dialog.getContentPane().getComponents();
                    for (Component component : arrayOfComponent)
                        component.setVisible(true);
                    dialog.revalidate();
                    dialog.repaint();
                }
            }));
        }
        buttonPanel.add(new PrimaryButton(new AbstractAction(TextUtils.getMessage("focusSelectPanel.no-selection")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // selectFocusCallback must not be null; both this button and the select button
                // call it.
                selectFocusCallback.accept(null);
            }
        }));
        final var selectButton = new PrimaryButton(new AbstractAction(TextUtils.getMessage("focusSelectPanel.select")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The listener keeps the selection off Focus rows, so the value here is a SubFocus
                // whenever this button is enabled.
                selectFocusCallback.accept((SubFocus) table.getValueAt(table.getSelectedRow(), 0));
            }
        });
        selectButton.setEnabled(false);
        buttonPanel.add(selectButton);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting a focus header moves the selection to the next row, its first subfocus. That
        // change fires this listener again. The select button is enabled only once a subfocus row
        // is settled.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int sRow = table.getSelectedRow();
                if (sRow != -1) {
                    // Pula linhas de Foco ao selecionar subfoco
                    if ((table.getValueAt(sRow, 0) instanceof Focus)) {
                        // The marker row is a Focus and the last row, so there is no next row to
                        // move to.
                        if (sRow + 1 >= table.getRowCount()) {
                            // the closing "filter to see more" row holds nothing to select
                            table.clearSelection();
                            return;
                        }
                        table.getSelectionModel().setSelectionInterval(sRow + 1, sRow + 1);
                        table.repaint();
                    }
                    selectButton.setEnabled(true);
                } else {
                    selectButton.setEnabled(false);
                }
            } else {
                selectButton.setEnabled(false);
            }
        });
        // The periodic repaint is set up only if a running (not paused) subfocus exists when the
        // panel is built. Later changes do not start or stop it.
        final var currentSubFocus = focusService.getCurrentSubFocus();
        if (currentSubFocus != null && !currentSubFocus.isPaused()) {
            repaintTimer = new Timer(500, e -> table.repaint());
            repaintTimer.setCoalesce(false);
            repaintTimer.start();
        } else {
            repaintTimer = null;
        }
        add(buttonPanel);
        buttonPanel.setBounds(0, getHeight() - UiScale.scale(95),
                getWidth(), UiScale.scale(55));
        // Deferred first load with force set, so an empty last-used list switches to the "all"
        // tab.
        SwingUtilities.invokeLater(() -> loadLastUsed(true));
    }

    @Override
    public void removeNotify() {
        // Stops the timers once the panel leaves the hierarchy; adding it again does not restart
        // them.
        super.removeNotify();
        searchDelay.stop();
        refreshTimer.stop();
        if (repaintTimer != null)
            repaintTimer.stop();
    }

    /**
     * Exibe os últimos focos/subfocos utilizados.
     */
    private void showLastUsed() {
        loadLastUsed(false);
    }

    /**
     * Carrega e popula a tabela com os últimos focos utilizados.
     *
     * @param force se true e não houver focos usados, alterna para a exibição de todos
     */
    private void loadLastUsed(boolean force) {
        populateTable(FocusService.getInstance().getLastUsedSubFocuses(), force);
    }

    /**
     * Exibe todos os focos/subfocos disponíveis.
     */
    private void showAll() {
        populateTable(FocusService.getInstance().getAllSubFocuses(), false);
    }

    /**
     * Preenche a tabela com a lista fornecida de subfocos. Aplica filtros de
     * busca e organiza os focos pai.
     *
     * @param lastUsed      lista de subfocos a exibir
     * @param mustHaveFocus se true e a lista estiver vazia na aba de últimos usados,
     *                      alterna para a aba de todos
     */
    private void populateTable(List<SubFocus> lastUsed, boolean mustHaveFocus) {
        final String query = searchQuery.getText().trim().toUpperCase();
        final int selectedIndex = buttonGroup.getSelectedIndex();
        // Skips rebuilding when the trimmed upper-case query and the tab match the previous run.
        // lastSearch starts null, so the first call always builds the table.
        if (!forceSearch && lastSearch != null && selectedIndex == lastIndex && lastSearch.equals(query))
            return;
        lastSearch = query;
        lastIndex = selectedIndex;
        forceSearch = false;
        final var model = new DefaultTableModel(0, 1);
        table.setModel(model);
        // On the last-used tab with force set and an empty or null list, the table is left empty
        // and the control switches to tab 1. lastIndex has already been recorded as 0, so the next
        // load on tab 1 passes the guard.
        if ((lastUsed != null && !lastUsed.isEmpty()) || !mustHaveFocus || (buttonGroup.getSelectedIndex() != 0)) {
            int c = 0;
            if (lastUsed != null) {
                // The query is already trimmed, so it has no leading empty words. Consecutive
                // inner spaces do yield empty words, and contains() matches those in every name,
                // so they never exclude a row.
                String[] words = TextUtils.isBlank(lastSearch) ? null : lastSearch.split(" ");// NOSONAR
                if (words != null) {
                    if (words.length == 0)
                        words = null;
                }
                // -1 differs from any real focus id, so the first match always gets a header.
                Long lastFocus = -1L;
                for (SubFocus t : lastUsed) {
                    Focus f = focusService.getFocusOf(t);
                    if ((f != null) && (words == null || FocusSelectPanel.matchesQuery(f, t, words))) {
                        // A header row is added whenever the focus id differs from the previous
                        // match's. Subfocuses of one focus get a single header only if they are
                        // adjacent in the list.
                        if (!Objects.equals(t.getFocusId(), lastFocus)) {
                            lastFocus = t.getFocusId();
                            model.addRow(new Object[] { f });
                            // c tracks the row count, so it is the index of the row just added.
                            // Headers are 40 px high and subfocuses 70 px.
                            table.setRowHeight(c, 40);
                            c++;
                        }
                        model.addRow(new Object[] { t });
                        table.setRowHeight(c, 70);
                        c++;
                    }
                    // Runs after every subfocus, matching or not. c grows by 1 or 2 per match, so
                    // it first passes 300 at 301 or 302, and the table ends with 302 or 303 rows
                    // counting the marker.
                    if (c > 300) {
                        // Limite atingido: linha final sugerindo filtrar para ver mais
                        model.addRow(new Object[] { new Focus() });
                        table.setRowHeight(c, 40);
                        break;
                    }
                }
            }
            // c stays 0 only when no row was added. The hint separates "nothing used yet"
            // (last-used tab, blank query) from "no matches".
            if (c == 0) {
                if ((lastIndex == 0) && TextUtils.isBlank(lastSearch))
                    hint.setText(TextUtils.getMessage("focusSelect.no-last-focus"));
                else
                    hint.setText(TextUtils.getMessage("focusSelect.no-results"));
                hint.setVisible(true);
            } else {
                hint.setVisible(false);
            }
            // Deferred so the reset to the top happens after the new model has been laid out.
            SwingUtilities.invokeLater(() -> scrollpane.getVerticalScrollBar().setValue(0));
        } else {
            buttonGroup.setSelectedIndex(1);
        }
    }

    /**
     * Verifica se um foco ou subfoco corresponde à consulta de busca.
     *
     * @param focus   o foco pai
     * @param subFocus o subfoco
     * @param words   as palavras da consulta
     * @return true se todas as palavras da consulta forem encontradas
     */
    private static boolean matchesQuery(Focus focus, SubFocus subFocus, String[] words) {
        final String focusName = focus.getName().toUpperCase();
        final String grouper = TextUtils.hasText(focus.getGrouper()) ? focus.getGrouper().toUpperCase() : null;
        final String subFocusName = subFocus.getName().toUpperCase();
        int c = 0;
        // Each word counts once if found in the grouper, the focus name or the subfocus name. All
        // words must match, in any order. For example, "AB CD" matches when AB is in the focus
        // name and CD is in the subfocus name.
        for (String q : words) {
            if ((grouper != null) && (grouper.contains(q)))
                c++;
            else if (focusName.contains(q))
                c++;
            else if (subFocusName.contains(q))
                c++;
        }
        if (c == words.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cria o label exibido ao final da lista quando o limite de resultados é
     * atingido, sugerindo filtrar para carregar mais.
     *
     * @return label configurado com fundo e estilo padrão
     */
    private static JLabel createLoadMoreHint() {
        JLabel tmp = new JLabel(TextUtils.getMessage("focusSelect.filter-to-load-more-hint"));
        tmp.setOpaque(true);
        tmp.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
        tmp.setHorizontalAlignment(SwingConstants.CENTER);
        tmp.setBackground(Theme.getCurrent().getControlBackground());
        tmp.setForeground(Theme.getCurrent().getControlForeground());
        tmp.setBorder(new EmptyBorder(UiScale.scale(5), UiScale.scale(7),
                UiScale.scale(5), UiScale.scale(7)));
        return tmp;
    }

}
