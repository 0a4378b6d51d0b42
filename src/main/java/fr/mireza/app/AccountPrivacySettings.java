/*
 * Shows a privacy menu with two entries: the first opens the privacy policy page in a browser, or
 * shows a toast naming the page when no app can open the link; the second opens a deletion-request
 * dialog. That dialog can prepare a prefilled email through a mailto intent or copy the contact
 * address to the clipboard. Copying is also the fallback when no email app exists. Every method is
 * static and needs an Activity to build dialogs and start intents.
 */
package fr.mireza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

// Privacy policy link and guided account-deletion request.
public final class AccountPrivacySettings {
    private static final String EMAIL = "contact@service.example";
    private AccountPrivacySettings() {}

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Confidentialité et compte")
                .setItems(new String[]{"Politique de confidentialité", "Demander la suppression de mon compte"}, (d, which) -> {
                    // which is the index into the items array, so 0 is the policy entry and any
                    // other index opens the deletion request.
                    if (which == 0) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/confidentialite")));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "Ouvrez service.example/confidentialite dans votre navigateur.", Toast.LENGTH_LONG).show();
                        }
                    } else request(activity);
                })
                .setNegativeButton("Fermer", null).show();
    }

    private static void request(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Supprimer mon compte Les Instants Partagés")
                .setMessage("Vous pouvez demander la suppression de votre compte et des données associées à " + EMAIL + ". Indiquez votre pseudo et l’adresse e-mail du compte. N’envoyez pas spontanément de pièce d’identité.\n\nLe message sera préparé dans votre application e-mail ; vous pourrez le vérifier avant de l’envoyer.\n\nDésinstaller l’application ne supprime pas votre compte sur le site. Cette demande nécessite un traitement par le responsable du service.")
                .setPositiveButton("Préparer ma demande", (d, w) -> {
                    // Subject and body pass through Uri.encode so spaces, line breaks and accented
                    // characters survive inside the mailto query.
                    Uri email = Uri.parse("mailto:" + EMAIL + "?subject=" + Uri.encode("Suppression de mon compte Les Instants Partagés") + "&body=" + Uri.encode("Bonjour,\nJe demande la suppression de mon compte Les Instants Partagés et des données associées.\n\nMon pseudo :\nL’adresse e-mail du compte :\n\nMerci de me confirmer le traitement de ma demande."));
                    // ACTION_SENDTO with a mailto URI targets email apps only; if none is
                    // installed, the address is copied instead so the user still gets it.
                    try { activity.startActivity(new Intent(Intent.ACTION_SENDTO, email)); }
                    catch (ActivityNotFoundException e) { copy(activity); }
                })
                .setNeutralButton("Copier l’adresse e-mail", (d, w) -> copy(activity))
                .setNegativeButton("Annuler", null).show();
    }

    /**
     * Replaces the primary clip with the bare address; the toast gives the subject to use, since a
     * copied address cannot carry one.
     */
    private static void copy(Activity activity) {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Contact Les Instants Partagés", EMAIL));
        Toast.makeText(activity, "Adresse copiée. Objet : Suppression de mon compte Les Instants Partagés.", Toast.LENGTH_LONG).show();
    }
}
