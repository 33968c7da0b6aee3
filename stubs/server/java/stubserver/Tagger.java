/*
 * Splits the text into sentences and, for each one, tokenizes it and tags the tokens twice from
 * one model: the Penn tags go into the answer, and the UD tags only feed the lemmatizer. The token
 * loop runs one step past the last token so that a trailing proper-noun run is still emitted. A
 * token's own ner is COUNTRY only when that single word matches a country, ignoring case.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

import opennlp.tools.lemmatizer.LemmatizerME;
import opennlp.tools.lemmatizer.LemmatizerModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTagFormat;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;

/**
 * Part of the local server replacement: the tagger server (nlp.tagservice.example /nlps/process),
 * answering in its JSON form (sentences with tokens and entity mentions). Sentences, tokens,
 * part-of-speech tags and lemmas come from Apache OpenNLP's English models. No served package
 * recognises named entities, so the mentions are derived from the text itself: each run of proper
 * nouns is one, a COUNTRY when it names one of the server's countries, else MISC.
 */
final class Tagger {

    private final SentenceDetectorME sentences;
    private final TokenizerME tokenizer;
    private final POSTaggerME penn;
    private final POSTaggerME universal;
    private final LemmatizerME lemmatizer;

    Tagger() throws IOException {
        sentences = new SentenceDetectorME(new SentenceModel(model("opennlp-en-ud-ewt-sentence-1.3-2.5.4.bin")));
        tokenizer = new TokenizerME(new TokenizerModel(model("opennlp-en-ud-ewt-tokens-1.3-2.5.4.bin")));
        POSModel pos = new POSModel(model("opennlp-en-ud-ewt-pos-1.3-2.5.4.bin"));
        penn = new POSTaggerME(pos, POSTagFormat.PENN);
        universal = new POSTaggerME(pos, POSTagFormat.UD);
        lemmatizer = new LemmatizerME(new LemmatizerModel(model("opennlp-en-ud-ewt-lemmas-1.3-2.5.4.bin")));
    }

    private static InputStream model(String name) {
        return Tagger.class.getResourceAsStream("/" + name);
    }

    synchronized JsonObject process(String text, Collection<String> countries) {
        JsonArray out = new JsonArray();
        String[] found = sentences.sentDetect(text);
        for (int s = 0; s < found.length; s++) {
            String[] words = tokenizer.tokenize(found[s]);
            String[] tags = penn.tag(words);
            String[] lemmas = lemmatizer.lemmatize(words, universal.tag(words));
            JsonArray tokens = new JsonArray();
            JsonArray mentions = new JsonArray();
            StringBuilder run = new StringBuilder();
            for (int i = 0; i <= words.length; i++) {
                boolean proper = i < words.length && tags[i].startsWith("NNP");
                if (proper) {
                    if (run.length() > 0) run.append(' ');
                    run.append(words[i]);
                } else if (run.length() > 0) {
                    mentions.add(mention(run.toString(), countries));
                    run.setLength(0);
                }
                if (i == words.length) break;
                JsonObject token = new JsonObject();
                token.addProperty("index", i + 1);
                token.addProperty("word", words[i]);
                token.addProperty("originalText", words[i]);
                token.addProperty("lemma", lemmas[i]);
                token.addProperty("pos", tags[i]);
                token.addProperty("ner", isCountry(words[i], countries) ? "COUNTRY" : "O");
                tokens.add(token);
            }
            JsonObject sentence = new JsonObject();
            sentence.addProperty("index", s);
            sentence.add("entitymentions", mentions);
            sentence.add("tokens", tokens);
            out.add(sentence);
        }
        JsonObject answer = new JsonObject();
        answer.add("sentences", out);
        return answer;
    }

    private static JsonObject mention(String text, Collection<String> countries) {
        JsonObject mention = new JsonObject();
        mention.addProperty("text", text);
        mention.addProperty("ner", isCountry(text, countries) ? "COUNTRY" : "MISC");
        return mention;
    }

    private static boolean isCountry(String text, Collection<String> countries) {
        for (String country : countries) {
            if (country.toLowerCase(Locale.ROOT).equals(text.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
