/*
 * Reads the chat message templates from the message section of a YAML configuration and turns '&'
 * colour codes into '§' once, at construction. Every getter except getPrefix replaces the %prefix%
 * placeholder with the coloured prefix on each call, so a template may hold the prefix anywhere,
 * several times or not at all. A missing key makes construction fail with a NullPointerException
 * from requireNonNull, so a partial message section cannot load.
 */
package com.telrivia.telriviaEconomy.config;

import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;

public class EconomyMessage {

    private final String prefix;
    private final String noPermission;
    private final String playerOnly;
    private final String noAccount;
    private final String otherBalance;
    private final String view;
    private final String give;
    private final String take;
    private final String setter;
    private final String topRanker;
    private final String topMe;

    public EconomyMessage(YamlConfiguration yml) {
        // The prefix is coloured like the other templates, so the text put in place of %prefix%
        // already holds '§' codes.
        this.prefix = colored(Objects.requireNonNull(yml.getString("message.prefix")));
        this.noPermission = colored(Objects.requireNonNull(yml.getString("message.noPermission")));
        this.playerOnly = colored(Objects.requireNonNull(yml.getString("message.playerOnly")));
        // The balance and top messages come from nested sections, e.g. the key
        // "message.balance.view" reads view under balance under message.
        this.noAccount = colored(Objects.requireNonNull(yml.getString("message.balance.noAccount")));
        this.otherBalance = colored(Objects.requireNonNull(yml.getString("message.balance.otherBalance")));
        this.view = colored(Objects.requireNonNull(yml.getString("message.balance.view")));
        this.give = colored(Objects.requireNonNull(yml.getString("message.balance.give")));
        this.take = colored(Objects.requireNonNull(yml.getString("message.balance.take")));
        this.setter = colored(Objects.requireNonNull(yml.getString("message.balance.setter")));
        this.topRanker = colored(Objects.requireNonNull(yml.getString("message.top.ranker")));
        this.topMe = colored(Objects.requireNonNull(yml.getString("message.top.me")));
    }

    public String getView() {
        return applyPrefix(view);
    }

    /**
     * Every '&' is replaced, including ones that are not part of a colour code, e.g. "&aHi & bye"
     * becomes "§aHi § bye".
     */
    private String colored(String str) {
        return str.replace("&", "§");
    }

    /**
     * Returned as stored, with no placeholder substitution, so a %prefix% written inside the
     * prefix itself stays literal.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * String.replace swaps every occurrence, e.g. prefix "§6[Eco]" and template "%prefix% §fDone
     * %prefix%" give "§6[Eco] §fDone §6[Eco]".
     */
    private String applyPrefix(String str) {
        return str.replace("%prefix%", prefix);
    }

    public String getTopMe() {
        return applyPrefix(topMe);
    }

    public String getTopRanker() {
        return applyPrefix(topRanker);
    }

    public String getNoPermission() {
        return applyPrefix(noPermission);
    }

    public String getPlayerOnly() {
        return applyPrefix(playerOnly);
    }

    public String getNoAccount() {
        return applyPrefix(noAccount);
    }

    public String getOtherBalance() {
        return applyPrefix(otherBalance);
    }

    public String getGive() {
        return applyPrefix(give);
    }

    public String getTake() {
        return applyPrefix(take);
    }

    public String getSetter() {
        return applyPrefix(setter);
    }
}
