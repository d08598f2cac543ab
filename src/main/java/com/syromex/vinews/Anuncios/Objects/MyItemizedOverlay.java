package com.syromex.vinews.Anuncios.Objects;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.syromex.vinews.Anuncios.Pesquisar.Mapa;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private MapView mapView;
	private View balloonView;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	// tocar no marcador volta a mostrar o balao
	@Override
	protected boolean onTap(int index) {
		addBalloon(index);
		return true;
	}

	// mostra o balao com o titulo e o subtitulo do item, sobre o mapa
	public void addBalloon(int index) {
		if (balloonView == null) {
			balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, null);

			// tocar no balao pergunta se quer abrir a localizacao
			balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Mapa.handler.sendEmptyMessage(0);
				}
			});

			// fechar o balao
			balloonView.findViewById(R.id.close_img_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					balloonView.setVisibility(View.GONE);
				}
			});

			// o balao fica por cima do mapa, ao centro (onde está o marcador)
			((ViewGroup) mapView.getRootView().findViewById(android.R.id.content)).addView(balloonView,
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}

		((TextView) balloonView.findViewById(R.id.balloon_item_title)).setText(getItem(index).getTitle());
		((TextView) balloonView.findViewById(R.id.balloon_item_snippet)).setText(getItem(index).getSnippet());
		balloonView.setVisibility(View.VISIBLE);
	}
}
