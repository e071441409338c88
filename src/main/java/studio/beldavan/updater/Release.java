/*
 * Describes one downloadable update and picks it from a JSON manifest. select checks the manifest
 * id, finds the latest release id and checks that it has the form version-code with a code above
 * target. It then tries asset names in preference order and returns the first match whose URL and
 * integrity data pass. Every rejection returns null.
 */
package studio.beldavan.updater;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Release {
    public final String version;
    public final long code;
    public final String url;
    public final String sha256;
    public final long size;

    public Release(String version, long code, String url, String sha256, long size) {
        this.version = version;
        this.code = code;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
    }

    /**
     * Example: with an empty store, channel stable and abis [arm64-v8a], the names tried are
     * android-arm64-stable.apk, android-universal-stable.apk and android-stable.apk. With store
     * play they are android-play-arm64-stable.apk and android-play-universal-stable.apk.
     */
    public static Release select(JSONObject manifest, String app, String store, String channel,
                                 List<String> abis, long target) throws JSONException {
        if (!app.equals(manifest.getString("id"))) {
            ReleaseRejection.log("Wrong app");
            return null;
        } else {
            JSONObject platforms = manifest.optJSONObject("latestByPlatform");
            // When latestByPlatform exists, its android entry is used, defaulting to an empty id;
            // only without that object is the top-level latest read.
            String latest = platforms == null
                    ? manifest.getString("latest")
                    : platforms.optString("android", "");
            JSONArray releases = manifest.getJSONArray("releases");
            for (int i = 0; i < releases.length(); i++) {
                JSONObject r = releases.getJSONObject(i);
                if (!latest.equals(r.getString("id"))) {
                    continue;
                }
                String version = r.getString("version");
                // The id must be the version, a hyphen and digits; for version 3.1 and id 3.1-42
                // the code parsed below is 42. Pattern.quote keeps the version's dots literal.
                // Only the first release whose id equals latest is examined, because every failure
                // after this point breaks out of the loop.
                if (!latest.matches(Pattern.quote(version) + "-[0-9]+")) {
                    break;
                }
                long code = Long.parseLong(latest.substring(version.length() + 1));
                // A release that is not newer than target, such as code 42 with target 42, yields
                // null.
                if (code <= target) {
                    break;
                }
                String pkg = "android-" + (store.isEmpty() ? "" : store + "-");
                List<String> names = new ArrayList<>();
                // Only arm64-v8a and x86_64 get ABI-specific names; other ABIs are skipped, and
                // the order of abis sets the preference.
                for (String abi : abis) {
                    if ("arm64-v8a".equals(abi)) {
                        names.add(pkg + "arm64-" + channel + ".apk");
                    } else if ("x86_64".equals(abi)) {
                        names.add(pkg + "x64-" + channel + ".apk");
                    }
                }
                names.add(pkg + "universal-" + channel + ".apk");
                if (store.isEmpty()) {
                    names.add(pkg + channel + ".apk");
                }
                JSONArray assets = r.getJSONArray("assets");
                // Looping over names on the outside lets preference order win over asset order.
                // The first asset with a matching name, platform and channel decides the result,
                // even when its checks fail.
                for (String name : names) {
                    for (int j = 0; j < assets.length(); j++) {
                        JSONObject asset = assets.getJSONObject(j);
                        if (name.equals(asset.getString("name"))
                                && "android".equals(asset.getString("platform"))
                                && channel.equals(asset.getString("channel"))) {
                            // Only accept assets served from the expected download host and path
                            String path = "/apps/" + app + "/" + latest + "/" + name;
                            String url = asset.getString("url");
                            // The URL must be exactly the expected relative path or that path on
                            // the fixed download host; the returned url is always rebuilt in the
                            // absolute form.
                            if (!url.equals(path) && !url.equals("https://download.vendor.example" + path)) {
                                ReleaseRejection.log("Untrusted URL");
                                return null;
                            }
                            String sha = asset.getString("sha256");
                            long size = asset.getLong("size");
                            // The hash must be 64 hex digits and the size between 1 byte and 1 GiB
                            // inclusive.
                            if (sha.matches("[a-fA-F0-9]{64}") && size > 0 && size <= 1_073_741_824L) {
                                return new Release(version, code,
                                        "https://download.vendor.example" + path, sha, size);
                            }
                            ReleaseRejection.log("Invalid integrity metadata");
                            return null;
                        }
                    }
                }
                // None of the listed names was found among the assets.
                return null;
            }
            return null;
        }
    }
}
