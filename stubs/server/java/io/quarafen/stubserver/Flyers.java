package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.StubServer.Call;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flyer designs: the galleries the server offers. Everyone gets the "quarafen" gallery, whose first
 * designs are free and the rest premium ("locked"); a partner's gallery comes when the query names
 * it in additional_galleries or the signed-in user has unlocked it.
 */
final class Flyers {
    private Flyers() {}

    private static final String[] QUARAFEN = {"1 palms", "3 bottles", "4 beer", "8 custom", "9 bunting",
            "15 birthday", "17 chalk", "19 stadium", "32 sandwichboard", "33 livemusic", "36 anchor",
            "37 sparkler2", "39 waterjug", "40 cupcake2", "43 stadium2", "48 burst", "49 diagonal",
            "50 outdoors", "51 fancy", "53 burst2", "54 diagonal2", "55 outdoors2", "56 blackout",
            "59 handwritten", "60 leftstrip", "61 marker", "62 boxed", "63 outdoors3", "64 bunting2",
            "65 bauhaus", "66 classy", "67 diamonds", "68 ellipse", "69 laurel", "70 scattered",
            "71 classy2", "72 laurel2", "73 bauhaus2", "74 diamonds2", "75 ellipse2", "76 scattered2",
            "77 peony", "78 astronaut", "79 purpledisco", "80 guacamole", "81 vintagepalms", "82 gifts",
            "83 birthdaycake", "84 confettitoss", "85 bokeh"};
    /** How many designs of the "quarafen" gallery are free; the others need a subscription. */
    private static final int FREE_DESIGNS = 10;
    /** Partner galleries: their slug and the design numbers they hold. */
    private static final Object[][] PARTNERS = {{"stella_dot", 10001, 10032}, {"keep_collective", 11001, 11028}, {"ever_skincare", 12001, 12009}};

    static void register() {
        StubServer.graphql("flyer_designs", Flyers::flyerDesigns);
    }

    private static MockResponse flyerDesigns(Call call) {
        String query = call.json().optString("query");
        List<String> extra = new ArrayList<>();
        // Gallery slugs are read from the query text with a regular expression, so slugs passed
        // through GraphQL variables are ignored here, whereas a GraphQL server resolves variables
        // before it runs the query.
        Matcher named = Pattern.compile("additional_galleries:\\s*\\[([^\\]]*)\\]").matcher(query);
        if (named.find()) {
            Matcher slug = Pattern.compile("\"([^\"]+)\"").matcher(named.group(1));
            while (slug.find()) extra.add(slug.group(1));
        }
        String userId = Accounts.userIdOf(call);
        if (userId != null) extra.addAll(Accounts.users.get(userId).galleries);
        JSONArray designs = new JSONArray();
        for (int i = 0; i < QUARAFEN.length; i++) {
            String[] design = QUARAFEN[i].split(" ");
            designs.put(design(Integer.parseInt(design[0]), design[1], i < FREE_DESIGNS ? "active" : "locked"));
        }
        JSONArray galleries = new JSONArray().put(obj("slug", "quarafen", "flyer_designs", designs));
        for (Object[] partner : PARTNERS) {
            if (!extra.contains((String) partner[0])) continue;
            JSONArray partnerDesigns = new JSONArray();
            for (int number = (int) partner[1]; number <= (int) partner[2]; number++) {
                partnerDesigns.put(design(number, partner[0] + "_" + number, "active"));
            }
            galleries.put(obj("slug", partner[0], "flyer_designs", partnerDesigns));
        }
        return ok(obj("data", obj("flyer_designs", obj("active_galleries", galleries))));
    }

    private static JSONObject design(int number, String slug, String status) {
        return obj("design_number", number, "design_slug", slug, "version", 1, "default_type", "image",
                "status", status);
    }
}
