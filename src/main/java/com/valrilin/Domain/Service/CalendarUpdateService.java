package com.valrilin.Domain.Service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.valrilin.Domain.TraktController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * On each intent, finds the Sunday that starts the previous week and requests upcoming shows from
 * that date.
 */
public class CalendarUpdateService extends IntentService {

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private TraktController traktController = TraktController.getInstance();
    private static Calendar calTemp = Calendar.getInstance();

    @Override
    protected void onHandleIntent(Intent intent) {
        // Pega o timestamp atual e seta no timer
        calTemp.setTimeInMillis(System.currentTimeMillis());
        // Pega o dia da semana
        int startDate = calTemp.get(Calendar.DAY_OF_WEEK);
        // Como o range vai de 1..7 somamos 6 dias
        startDate += Calendar.FRIDAY;
        // Volta startDate dias no calendário
        // calTemp estará com dia da semana como sendo o domingo
        calTemp.add(Calendar.DAY_OF_MONTH, -startDate);
        // Going back DAY_OF_WEEK + 6 days always lands on last week's Sunday. Wednesday (4) goes
        // back 10 days, and Sunday (1) goes back 7.
        String date = simpleDateFormat.format(calTemp.getTime());
        // Pega os shows a partir dessa data
        traktController.getUpcomingShows(date, 24);
        Log.d("CalendarUpdateService", "Faz update dos dados");
    }

    public CalendarUpdateService(){
        super(null);
    }

}
