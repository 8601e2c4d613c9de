/*
 * Builds the start screen, whose buttons all share one click handler that opens the matching
 * screen. Each button's id picks the target: some open a fragment inside MainActivity and others
 * start an activity. Six info buttons share a few fragment classes and differ only by the theme
 * text they are given as an argument.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.aldalor.circuitointernacionalvilareal2014.agenda.AgendaMain;
import pt.aldalor.circuitointernacionalvilareal2014.artists.ArtistMain;
import pt.aldalor.circuitointernacionalvilareal2014.foto.FotoActivity;
import pt.aldalor.circuitointernacionalvilareal2014.foto.ImageGridActivity;
import pt.aldalor.circuitointernacionalvilareal2014.info.InfoGeral;
import pt.aldalor.circuitointernacionalvilareal2014.info.InfoSubCategoryListMain;
import pt.aldalor.circuitointernacionalvilareal2014.info.InfoSubCategoryMain;
import pt.aldalor.circuitointernacionalvilareal2014.info.Participantes;
import pt.aldalor.circuitointernacionalvilareal2014.info.PollMain;
import pt.aldalor.circuitointernacionalvilareal2014.news.NewsMain;
import pt.aldalor.circuitointernacionalvilareal2014.tempo.TempoMain;

/**
 * The start screen: one button per screen. Fragments go through
 * MainActivity.performTransaction, activities through startNewIntent.
 */
public class Menu extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching it to container, because the fragment manager
		// attaches the returned view itself.
		View v = inflater.inflate(R.layout.menu, container, false);
		ViewGroup buttons = (ViewGroup) v.findViewById(R.id.menu_buttons);
		// Only the direct children of R.id.menu_buttons get this listener, so a button placed
		// outside that group, or nested deeper inside it, does nothing when tapped.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			buttons.getChildAt(i).setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onClick(View button) {
		// The cast requires the fragment to be hosted by MainActivity; any other host throws
		// ClassCastException on the first tap.
		MainActivity main = (MainActivity) getActivity();
		// An id not listed below falls through the switch and nothing happens.
		switch (button.getId()) {
		case R.id.menu_news:		main.startNewIntent(NewsMain.class); break;
		case R.id.menu_agenda:		main.performTransaction(new AgendaMain()); break;
		case R.id.menu_provas:		main.performTransaction(info(new InfoSubCategoryListMain(), R.string.info_provas)); break;
		case R.id.menu_equipas:		main.performTransaction(info(new InfoSubCategoryMain(), R.string.info_equipas_tecnicas)); break;
		// The same InfoGeral class serves six buttons; only the theme argument chosen here tells
		// them apart.
		case R.id.menu_infogeral:	main.performTransaction(info(new InfoGeral(), R.string.info_infogeral)); break;
		case R.id.menu_circuito:	main.performTransaction(info(new InfoGeral(), R.string.info_circuito)); break;
		case R.id.menu_localizacao:	main.performTransaction(info(new InfoGeral(), R.string.info_localizacao)); break;
		case R.id.menu_parceiros:	main.performTransaction(info(new InfoGeral(), R.string.info_parceiros)); break;
		case R.id.menu_bilhetes:	main.performTransaction(info(new InfoGeral(), R.string.info_compra_bilhetes)); break;
		case R.id.menu_contactos:	main.performTransaction(info(new InfoGeral(), R.string.info_contactos)); break;
		case R.id.menu_artistas:	main.startNewIntent(ArtistMain.class); break;
		case R.id.menu_participantes:	main.performTransaction(new Participantes()); break;
		case R.id.menu_poll:		main.performTransaction(new PollMain()); break;
		case R.id.menu_tempo:		main.performTransaction(new TempoMain()); break;
		case R.id.menu_mapa:		main.startNewIntent(Mapa.class); break;
		case R.id.menu_foto:		main.startNewIntent(FotoActivity.class); break;
		case R.id.menu_galeria:		main.startNewIntent(ImageGridActivity.class); break;
		}
	}

	/** The info screens read their theme from the "INFO_THEME" argument. */
	private Fragment info(Fragment frag, int theme) {
		// The theme goes in as the resolved string text rather than the resource id, so the
		// receiving screen compares against the same text BackOfficeRequest stores under.
		Bundle args = new Bundle();
		args.putString("INFO_THEME", getString(theme));
		frag.setArguments(args);
		return frag;
	}
}
