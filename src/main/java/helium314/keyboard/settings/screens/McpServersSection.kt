/*
 * Shows the MCP servers stored through McpRegistry, each with a Remove button, followed by a form
 * that adds a server from a name, a URL and an optional token. Every change first replaces the
 * remembered list and then writes the whole list back with McpRegistry.saveAll.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import helium314.keyboard.latin.ai.McpRegistry
import java.util.UUID

/** The MCP servers the AI may call: the list with delete, and a form to add one. */
@Composable
fun McpServersSection(prefs: SharedPreferences, color: Color) {
    // The list is read from prefs only on the first composition. Because remember has no key,
    // later changes made elsewhere are not picked up here.
    val servers = remember { mutableStateOf(McpRegistry.listAllServers(prefs)) }
    // The form fields survive recomposition and are cleared after each add.
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("MCP servers", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        for (server in servers.value) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(server.name, style = MaterialTheme.typography.bodyMedium)
                    Text(server.url, style = MaterialTheme.typography.bodySmall)
                }
                // The minus operator drops the first entry equal to server, and the new list is
                // saved at once.
                TextButton(onClick = {
                    servers.value = servers.value - server
                    McpRegistry.saveAll(prefs, servers.value)
                }) { Text("Remove", color = MaterialTheme.colorScheme.error) }
            }
        }
        // Single-line fields, so a pasted newline cannot reach the stored values.
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Server name") }, singleLine = true)
        OutlinedTextField(url.value, { url.value = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") }, singleLine = true)
        OutlinedTextField(token.value, { token.value = it }, Modifier.fillMaxWidth(), label = { Text("Token (optional)") }, singleLine = true)
        // Each new server gets a random UUID and trimmed fields, so a name of " Home " is stored
        // as "Home" and an empty token as "". The button stays disabled while the name or URL is
        // blank or only spaces.
        Button(onClick = {
            servers.value = servers.value + McpRegistry.McpServer(UUID.randomUUID().toString(), name.value.trim(), url.value.trim(), token.value.trim(), true, "http")
            McpRegistry.saveAll(prefs, servers.value)
            name.value = ""; url.value = ""; token.value = ""
        }, enabled = name.value.isNotBlank() && url.value.isNotBlank(), colors = brandButtonColors()) { Text("Add server") }
    }
}
