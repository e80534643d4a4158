package es.valridor.vojo.ui.promos;

/**
 * Interfaz que se utiliza para notificar al un fragment que presenta
 * un  listView que este se esta dibujando.
 */
public interface ListViewAdapterListener {

    /**
     * PromoItemAdapter calls this at the start of getView with the row's adapter position.
     */
    void getView(int position);
}
